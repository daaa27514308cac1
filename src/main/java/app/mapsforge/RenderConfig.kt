/*
 * Holds the map renderer's settings, a render theme and a text scale, and connects them to a
 * listener and a settings panel. The state round-trips through JSON: key writes the theme fields
 * plus "textscale", and loadState reads that same form back. Each setter stores its value and then
 * reports a name built from the theme path and scale to the listener, so setListener must be
 * called first for changes to be heard. Activity results reach the panel only after createView has
 * created it.
 */
package app.mapsforge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import app.geo.AppLog
import com.miberen.mapapp.ResultHandler
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class RenderConfig(ctx: Context) : ResultHandler {

    /**
     * Identifies a theme by file path, asset flag, user flag and an optional resource directory;
     * equals and hashCode both use all four.
     */
    class RenderThemeInfo(val themeFilePath: String, val isAssetTheme: Boolean, val isUserDefined: Boolean = false, private val resourceDir: File? = null) {
        companion object {
            /**
             * Returns null after logging when renderthemePath, assetTheme or userDefined is
             * missing or has the wrong type; resourceDir is optional and becomes a File only when
             * present.
             */
            fun fromJson(json: JSONObject): RenderThemeInfo? {
                var ti: RenderThemeInfo? = null
                try {
                    val renderthemePath = json.getString("renderthemePath")
                    val isAssetTheme = json.getBoolean("assetTheme")
                    val isUserDefined = json.getBoolean("userDefined")
                    val resourceDir = if (json.has("resourceDir")) json.getString("resourceDir") else null
                    ti = RenderThemeInfo(renderthemePath, isAssetTheme, isUserDefined, resourceDir?.let { File(it) })
                } catch (e: JSONException) {
                    AppLog.logError(e)
                }
                return ti
            }
        }

        fun toJson(): JSONObject {
            val o = JSONObject()
            o.put("renderthemePath", themeFilePath)
            o.put("assetTheme", isAssetTheme)
            o.put("userDefined", isUserDefined)
            // Leaving out a null resourceDir means fromJson reads it back as null again.
            if (resourceDir != null) {
                o.put("resourceDir", resourceDir.absolutePath)
            }
            return o
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RenderThemeInfo) return false

            if (themeFilePath != other.themeFilePath) return false
            if (isAssetTheme != other.isAssetTheme) return false
            if (isUserDefined != other.isUserDefined) return false
            if (resourceDir != other.resourceDir) return false

            return true
        }

        override fun hashCode(): Int {
            var result = themeFilePath.hashCode()
            result = 31 * result + (if (isAssetTheme) 1 else 0)
            result = 31 * result + (if (isUserDefined) 1 else 0)
            result = 31 * result + (resourceDir?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "RenderThemeInfo(themeFilePath=$themeFilePath, isAssetTheme=$isAssetTheme, isUserDefined=$isUserDefined, resourceDir=$resourceDir)"
        }
    }

    private val appContext = ctx.applicationContext

    var themeInfo = RenderThemeInfo("renderthemes/osmarender.xml", true)
        private set

    var textScale = 1f
        private set

    private var themeView: MapsforgeRendererConfigPanel? = null

    /**
     * Drops the text up to and including the first slash and everything from the first dot on,
     * then adds the scale unless it is 1. For example, "renderthemes/osmarender.xml" with scale
     * 1.5 gives "osmarenderx1.5", while a path with no slash or dot is used whole.
     */
    private fun buildThemeName(): String {
        val themePath = themeInfo.themeFilePath
        val startIdx = themePath.indexOf('/').let { if (it == -1) 0 else it + 1 }
        val dotIdx = themePath.indexOf('.').let { if (it == -1) themePath.length else it}
        val sb = StringBuilder(themePath.substring(startIdx, dotIdx))
        if (textScale != 1f) {
            sb.append("x").append(textScale.toString())
        }
        return sb.toString()
    }

    /**
     * See [ResultHandler.onActivityResult]
     */
    override fun onActivityResult(hostingActivity: Activity, reqId: Int, resultCode: Int, data: Intent?) {
        // Does nothing until createView has created the panel.
        themeView?.handleOnActivityResult(hostingActivity, reqId, resultCode, data)
    }

    /**
     * See [ResultHandler.getKey].
     *
     * For [RenderConfig] the serialized state will be returned.
     */
    override val key: String?
        get() {
            // Produces the format loadState accepts, or null when building the JSON fails.
            return try {
                val jo = themeInfo.toJson()
                jo.put("textscale", textScale.toDouble())
                jo.toString()
            } catch (e: JSONException) {
                AppLog.logError(e)
                null
            }
        }

    /**
     * Use this to create the configuration UI instance.
     *
     * @param activity The hosting activity.
     * @param layoutInflater A [LayoutInflater] instance.
     * @return The view for editing the render parameters.
     */
    fun createView(activity: Activity, layoutInflater: LayoutInflater): View {
        // Replaces any earlier panel, so later activity results go to the newest one.
        themeView = MapsforgeRendererConfigPanel(activity, this)
        return themeView!!.createView(activity, layoutInflater)
    }

    /**
     * Dropped when no listener has been set.
     */
    fun reportError(errMsg: String) {
        listener?.onFailure(errMsg)
    }

    /**
     * Restores the state from the given string.
     *
     * @param s The string representing the [RenderConfig] state.
     */
    fun loadState(s: String?) {
        // A null string keeps the current state.
        if (s == null) return
        try {
            val jo = JSONObject(s)
            // Read first, so a missing or invalid textscale throws and resets both fields to their
            // defaults below.
            textScale = jo.getDouble("textscale").toFloat()
            // If only the theme fields are unreadable, fromJson yields null and the current theme
            // is kept, while the new scale stays applied.
            themeInfo = RenderThemeInfo.fromJson(jo) ?: themeInfo
        } catch (e: JSONException) {
            AppLog.logError(e)
            textScale = 1f
            themeInfo = RenderThemeInfo("renderthemes/osmarender.xml", true)
        }
    }

    private var listener: ResultHandler.Listener? = null

    /**
     * Use this to set the listener for changes in the config.
     */
    fun setListener(l: ResultHandler.Listener) {
        this.listener = l
    }

    /**
     * Notifies even when the value is unchanged; no call is made without a listener or when the
     * derived name is blank.
     */
    fun setThemeInfo(renderThemeInfo: RenderThemeInfo) {
        this.themeInfo = renderThemeInfo
        val key = buildThemeName()
        if (!key.isBlank()) listener?.onFileReady(appContext, key)
    }

    /**
     * Uses the same notification rule as setThemeInfo, with the name built from the new scale.
     */
    fun setTextScale(textScale: Float) {
        this.textScale = textScale
        val key = buildThemeName()
        if (!key.isBlank()) listener?.onFileReady(appContext, key)
    }
}
