/*
 * Holds a marker's mutable display and state fields on top of BrowseItem; the name-only
 * constructor gives it id -1.
 */
package app.track

class Marker : BrowseItem {
  var label: String? = null
  var description: String? = null
  var level = 0
  var distance = 0.0
  var size = 0
  var time: Long = 0
  var isImported = false
  var isEnabled = false
  var isVisible = false
  var index = 0
  var isHidden = false
  var count = 0
  constructor(id: Long, name: String): super (id, name, false)
  constructor(name: String): this (-1, name)
}
