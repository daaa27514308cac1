package app.kml

import android.content.Context
import android.net.Uri
import java.io.InputStream

/**
 * Reads tracks, routes and waypoints from a file format and hands them to a [TrackParseListener].
 */
abstract class TrackReader {

    /**
     * Reads the stream, reporting what it holds to [listener]; [elementListener] hears the kind of
     * each element. The stream is left open.
     */
    abstract fun parseStream(ctx: Context, listener: TrackParseListener, `is`: InputStream?, elementListener: ElementListener?)

    /**
     * Opens [uri] through the content resolver and reads it with [parseStream].
     */
    open fun parseUri(ctx: Context, listener: TrackParseListener, uri: Uri, elementListener: ElementListener?) {
        ctx.contentResolver.openInputStream(uri).use { parseStream(ctx, listener, it, elementListener) }
    }
}
