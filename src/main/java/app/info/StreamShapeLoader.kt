package app.info

import android.content.Context
import android.net.Uri
import app.geo2.GeometryStore
import app.geo2.GeometryType
import app.kml.ElementListener

/**
 * An implementation of a [FeatureCollection] that is based on a input stream.
 *
 */
abstract class StreamShapeLoader : FeatureCollection {

    /**
     * The uri is opened through the content resolver, and a null stream is passed to load
     * unchanged.
     */
    override fun openAndLoad(ctx: Context, uri: Uri, ignoreTypes: List<GeometryType>?, mon: ElementListener?): GeometryStore {
        val istream = ctx.contentResolver.openInputStream(uri)
        return load(ctx, istream, ignoreTypes, mon)
    }
}
