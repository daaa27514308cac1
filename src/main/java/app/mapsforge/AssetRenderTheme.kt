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

    /**
     * The file input stream for the rendering theme.
     */
    private val inputStream = context.assets.open(assetName)

    override fun getMenuCallback(): XmlRenderThemeMenuCallback? {
        return null
    }

    /**
     * Returns the one stream opened at construction, the same object on every call.
     */
    override fun getRenderThemeAsStream(): InputStream {
        return inputStream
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
     * Names compare by reference (===), not by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return (other is AssetRenderTheme && assetName === other.assetName && relativePathPrefix === other.relativePathPrefix)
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
