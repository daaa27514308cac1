package app.mapsforge

import android.content.Context
import org.mapsforge.map.rendertheme.XmlRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback
import org.mapsforge.map.rendertheme.XmlThemeResourceProvider
import java.io.InputStream

/**
 * Opens the asset at construction, so a missing asset makes the constructor throw.
 */
class AssetRenderTheme private constructor(
    context: Context,
    private val relativePathPrefix: String,
    private val assetName: String,
    menuCallback: XmlRenderThemeMenuCallback?
) : XmlRenderTheme {

    constructor(ctx: Context, relativePathPrefix: String, fileName: String) :
            this(ctx, relativePathPrefix, fileName, null)

    private val assets = context.assets

    /**
     * The file input stream for the rendering theme, opened at construction and handed out once.
     */
    private var inputStream: InputStream? = assets.open(assetName)

    override fun getMenuCallback(): XmlRenderThemeMenuCallback? {
        return null
    }

    /**
     * Returns the stream opened at construction on the first call, and a newly opened stream on each later call.
     */
    override fun getRenderThemeAsStream(): InputStream {
        val stream = inputStream ?: return assets.open(assetName)
        inputStream = null
        return stream
    }

    override fun getRelativePathPrefix(): String {
        return relativePathPrefix
    }

    override fun getResourceProvider(): XmlThemeResourceProvider? {
        return null
    }

    override fun setMenuCallback(menuCallback: XmlRenderThemeMenuCallback?) {}

    override fun setResourceProvider(resourceProvider: XmlThemeResourceProvider?) {}

    /**
     * Names compare by content (==).
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return (other is AssetRenderTheme && assetName == other.assetName && relativePathPrefix == other.relativePathPrefix)
    }

    /**
     * For example, with hash codes 1 and 2 the result is 31 * (31 + 1) + 2 = 994.
     */
    override fun hashCode(): Int {
        var result = 31 + assetName.hashCode()

        result = 31 * result + relativePathPrefix.hashCode()

        return result
    }
}
