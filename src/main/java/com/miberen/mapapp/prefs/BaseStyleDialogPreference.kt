/*
 * Base for dialog preferences whose icon previews a map style. On construction it reads a color
 * and an optional line width from the default shared preferences, with PrefsDefaults supplying
 * fallbacks. It then draws a checkerboard with the subclass's createStyle overlay into a bitmap on
 * a background thread and sets that bitmap as the icon on the main thread. Subclasses read the
 * loaded values through getColor and getLineWidth.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import com.miberen.mapapp.PrefsDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.overlay.MapOverlay

abstract class BaseStyleDialogPreference(ctx: Context, private val colorPreferenceKey: String, private val lineWidthPreferenceKey: String, attr: AttributeSet?) : DialogPreference(ctx, attr) {

    private val resources = ctx.resources
    private val iconSize = resources.getDimensionPixelSize(R.dimen.style_preview_size)
    /**
     * The resource default applies only when the width key is empty; otherwise loadPreferences
     * replaces it.
     */
    private var lineWidth = resources.getDimension(R.dimen.default_line_width)
    private var color = Color.BLACK

    protected val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
    private val styleRepository = PrefsDefaults.getInstance(ctx)

    protected abstract fun createStyle(): MapOverlay

    protected fun getResources(): Resources {
        return resources
    }

    /**
     * Loading comes first so that createStyle, which runs inside initIcon, sees the stored color
     * and width.
     */
    init {
        loadPreferences()
        initIcon()
    }

    private fun initIcon() {
        // Drawing runs on Dispatchers.Default, and the icon is assigned back on Main because it
        // updates the UI.
        CoroutineScope(Dispatchers.Main).launch {
            val icon = withContext(Dispatchers.Default) {
                val bmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                // The last argument is an eighth of the icon size, e.g. 8 for a 64-pixel icon.
                StylePreviewView.drawCheckerboard(canvas, iconSize, iconSize, iconSize / 8)

                // The style is drawn over the checkerboard, so transparent parts of it show the
                // pattern.
                createStyle().drawOverlay(canvas)

                BitmapDrawable(resources, bmp)
            }

            this@BaseStyleDialogPreference.icon = icon
        }
    }

    protected fun getColor(): Int {
        return color
    }

    protected fun getLineWidth(): Float {
        return lineWidth
    }

    private fun loadPreferences() {
        // The casts throw if PrefsDefaults has no default for the key or it has another type. An
        // empty width key keeps the default width.
        color = preferences.getInt(colorPreferenceKey, styleRepository.getDefault(colorPreferenceKey) as Int)
        if (lineWidthPreferenceKey.isNotEmpty()) lineWidth = preferences.getFloat(lineWidthPreferenceKey, styleRepository.getDefault(lineWidthPreferenceKey) as Float)
    }

}
