/*
 * Writes the line, polygon and point shapes of a GeometryStore to a KML file. write builds an XML
 * DOM with a kml root and one Document element, adds one Placemark per handled shape through the
 * append helpers and serialises the DOM with a Transformer. Each helper writes the shape title as
 * the Placemark name and the shape's points through coordinatesText.
 */
package app.info

import android.content.Context
import app.geo.GeoMath
import app.geo2.GeometryStore
import app.geo2.LineShape
import app.geo2.PointShape
import app.geo2.PolygonShape
import app.track.GeoPoint2
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Export objects to KML.
 */
class KmlExporter : FeatureExporter {

    /**
     * The Placemark is attached to the parent before it is filled; its children are added in
     * order, name first and the geometry second.
     */
    private fun appendLineString(document: Document, element: Element, line: LineShape) {
        val placemarkNode = document.createElement("Placemark")
        element.appendChild(placemarkNode)

        val nameNode = document.createElement("name")
        nameNode.appendChild(document.createTextNode(line.getTitle()))
        placemarkNode.appendChild(nameNode)

        val lineStringNode = document.createElement("LineString")
        val coordsNode = document.createElement("coordinates")
        coordsNode.appendChild(document.createTextNode(coordinatesText(line.getPoints())))
        lineStringNode.appendChild(coordsNode)

        placemarkNode.appendChild(lineStringNode)
    }

    private fun appendPoint(document: Document, element: Element, point: PointShape) {
        val placemarkNode = document.createElement("Placemark")
        element.appendChild(placemarkNode)

        val nameNode = document.createElement("name")
        nameNode.appendChild(document.createTextNode(point.getTitle()))
        placemarkNode.appendChild(nameNode)

        val pointNode = document.createElement("Point")
        val coordsNode = document.createElement("coordinates")
        // A point is written as a one-element coordinate list, so it uses the same lon,lat,alt
        // format as lines and polygons.
        coordsNode.appendChild(document.createTextNode(coordinatesText(listOf(point.center))))
        pointNode.appendChild(coordsNode)

        placemarkNode.appendChild(pointNode)
    }

    private fun appendPolygon(document: Document, element: Element, polygon: PolygonShape) {
        val placemarkNode = document.createElement("Placemark")
        element.appendChild(placemarkNode)

        val nameNode = document.createElement("name")
        nameNode.appendChild(document.createTextNode(polygon.getTitle()))
        placemarkNode.appendChild(nameNode)

        val polygonNode = document.createElement("Polygon")

        // Only polygons get a tessellate element set to 1; lines and points are written without
        // it.
        val tessellateNode = document.createElement("tessellate")
        tessellateNode.appendChild(document.createTextNode("1"))
        polygonNode.appendChild(tessellateNode)

        // getPoints() is written as the single outer ring, and no innerBoundaryIs element is
        // produced.
        val outerBoundaryIs = document.createElement("outerBoundaryIs")
        polygonNode.appendChild(outerBoundaryIs)

        val linearRingNode = document.createElement("LinearRing")
        outerBoundaryIs.appendChild(linearRingNode)

        val coordsNode = document.createElement("coordinates")
        coordsNode.appendChild(document.createTextNode(coordinatesText(polygon.getPoints())))
        linearRingNode.appendChild(coordsNode)

        placemarkNode.appendChild(polygonNode)
    }

    /**
     * Builds the KML coordinates text, in which each point is longitude, latitude and altitude
     * joined by commas and points are separated by spaces. Two points give "lon1,lat1,alt1
     * lon2,lat2,alt2 " with a trailing space, and an empty list gives an empty string.
     */
    private fun coordinatesText(points: List<GeoPoint2>): String {
        val sb = StringBuilder()
        for (p in points) {
            sb.append(GeoMath.formatCoords(p.longitude)).append(",")
                .append(GeoMath.formatCoords(p.latitude)).append(",")
                .append(GeoMath.formatAltitude(p.altitude.toDouble())).append(" ")
        }

        return sb.toString()
    }

    override fun write(ctx: Context, outFile: File, item: GeometryStore): File {
        val db = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val document = db.newDocument()

        val root = document.createElement("kml")
        document.appendChild(root)
        val docNode = document.createElement("Document")
        root.appendChild(docNode)

        // Objects that match none of the three handled types are skipped and produce no output.
        for (elm in item.allObjects) {
            when (elm) {
                is LineShape -> appendLineString(document, docNode, elm)
                is PolygonShape -> appendPolygon(document, docNode, elm)
                is PointShape -> appendPoint(document, docNode, elm)
            }
        }

        val domSrc = DOMSource(document)
        // The transformer writes straight to outFile, and that same file is also the return value.
        val result = StreamResult(outFile)

        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf8");
        transformer.transform(domSrc, result)

        return outFile
    }
}
