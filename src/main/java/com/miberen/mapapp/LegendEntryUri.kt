package com.miberen.mapapp

import android.net.Uri
import androidx.core.net.toUri
import app.geo.AppLog
import app.geo.FileUtils

import java.io.File

/**
 * Copy the asset of a [TileOverlayInfo] into the temporary directory and get its [Uri]
 *
 * @param fragment The [MapLegendFragment]
 * @param entry The entry to get the URI from.
 * @return The [Uri] or null if copying failed;
 */
internal fun legendEntryUri(fragment: MapLegendFragment, entry: TileOverlayInfo): Uri? = try {
    val ctx = fragment.requireContext()
    // Entries that are not TextItem throw here and end in null; the text serves as both the asset
    // name and the temp file name.
    val fn = (entry as TileOverlayInfo.TextItem).text
    val f = File(AppDirs.getTmpDir(ctx), fn)
    FileUtils.copyStreamToFile(ctx.assets.open(fn), f)
    f.toUri()
} catch (e: Exception) {
    AppLog.e(e)
    null
}
