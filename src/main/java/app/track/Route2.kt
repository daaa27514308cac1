/*
 * Holds a route's summary and display flags, trimming activity and description and turning null
 * into an empty string. The short constructor fills id, distance, duration and the counts with -1
 * and time with 0.
 */
package app.track

open class Route2(id: Long, name: String, activity: String?, desc: String?, val distance: Double,
                        dur: Int, val pointCount: Int, val segmentCount: Int, val time: Long):
    BrowseItem(id, name, false) {
  var activity: String = activity?.trim() ?: ""
  var description: String = desc?.trim() ?: ""
  var duration = dur.toLong()
  var hasAccuracies = false
  var hasAltitudes = false
  var hasCalculatedSpeeds = false
  var hasSpeeds = false
  var hasTimes = false
  var isSaved = false
  constructor(name: String, activity: String?, desc: String?): this (-1, name, activity, desc, -1.0, -1, -1, -1, 0)
  class TimedItem(private val id: Long, private val name: String, private val parentId: Long) {
    var startPointId: Long = 0; var endPointId: Long = 0
  }

  override fun toString(): String {
    return name
  }
  companion object
}
