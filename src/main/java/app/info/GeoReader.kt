/*
 * Declares reading geo objects from a Uri or an input stream into a GeometryStore, optionally
 * skipping listed geometry types; both methods may return null instead of a store.
 */
package app.info

import android.content.Context
import android.net.Uri
import app.geo2.GeometryStore
import app.geo2.GeometryType
import app.kml.ElementListener
import java.io.InputStream

/**
 * Interface for generic geo-object reading.
 */
interface GeoReader {

    fun readUri(ctx: Context, uri: Uri, ignoreTypes: List<GeometryType>? = null, mon: ElementListener? = null): GeometryStore?

    fun readStream(ctx: Context, inStream: InputStream?, ignoreTypes: List<GeometryType>?, mon: ElementListener?): GeometryStore?
}
