package app.kml

import android.content.Context
import org.xml.sax.helpers.DefaultHandler
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory

/**
 * A [TrackReader] for XML formats: the subclass gives the SAX handler, this class runs the parser
 * (namespace aware, with qualified names reported).
 */
abstract class SaxTrackReader : TrackReader() {

    abstract fun createHandler(dCol: TrackParseListener, mon: ElementListener?): DefaultHandler

    override fun parseStream(ctx: Context, listener: TrackParseListener, `is`: InputStream?, elementListener: ElementListener?) {
        if (`is` == null) return
        val factory = SAXParserFactory.newInstance()
        factory.isNamespaceAware = true
        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true)
        factory.newSAXParser().parse(`is`, createHandler(listener, elementListener))
    }
}
