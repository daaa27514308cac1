/*
 * Writes routes into one GPX 1.1 file. It writes a header from GpxWriter named after the file,
 * then one rte per route with one rtept per point carrying only lat and lon, then the closing gpx
 * tag. use closes the writer even if a write throws.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.XmlWriter
import app.track.Route
import java.io.File
import java.io.FileWriter

class GpxRouteExporter(creator: String) : SingleFileExporter<Route>() {

    private val gpxWriter = GpxWriter(creator)
    private val coordAttributes = arrayOf("lat", "lon")

    override fun export(ctx: Context, outFile: File, items: List<Route>, collectionName: String?): File {
        FileWriter(outFile).use { writer ->
            writer.write(gpxWriter.buildGpx11(outFile.name))

            for (route in items) {
                writer.write(XmlWriter.openTagLine("rte"))

                // The contour is used when present and non-empty; otherwise the settle points are
                // written.
                val points = if (route.contour != null && route.contour!!.isNotEmpty()) {
                    route.contour!!
                } else {
                    route.settlePoints
                }

                for (p in points) {

                    val coord = arrayOf(
                            GeoMath.formatCoords(p.latitude),
                            GeoMath.formatCoords(p.longitude)
                    )

                    writer.write(XmlWriter.startTag("rtept", coordAttributes, coord))
                    writer.write(XmlWriter.closeTag("rtept"))
                }

                writer.write(XmlWriter.closeTag("rte"))
            }

            writer.write(XmlWriter.closeTag("gpx"))
        }

        return outFile
    }
}
