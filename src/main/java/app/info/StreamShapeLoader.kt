package app.info

import android.content.Context
import android.net.Uri
import app.geo2.GeometryStore
import app.geo2.GeometryType
import app.kml.ElementListener

/**
 * An implementation of a [GeoReader] that is based on a input stream.
 *
 */
abstract class StreamShapeLoader : GeoReader {

    /**
     * The uri is opened through the content resolver, and a null stream is passed to readStream
     * unchanged.
     */
    override fun readUri(ctx: Context, uri: Uri, ignoreTypes: List<GeometryType>?, mon: ElementListener?): GeometryStore? {
        val istream = ctx.contentResolver.openInputStream(uri)
        return readStream(ctx, istream, ignoreTypes, mon)
    }
}
