/*
 * Shows the color stored under this preference's key as a round icon: a filled circle with an
 * outline ring. updateColor reads the int from the default shared preferences, falling back to
 * red, copies it into fillPaint and re-renders. The bitmap is drawn on a background dispatcher and
 * assigned as the icon on Main. Each render cancels the previous job, so a slow older render
 * cannot replace a newer color.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ColorPalettePreference(ctx: Context, attr: AttributeSet? = null) : DialogPreference(ctx, attr) {

    private val resources = ctx.resources
    private val iconSize = resources.getDimensionPixelSize(R.dimen.color_preview_size)
    /**
     * Both the centre and the radius come from this value; a 48-pixel icon gives centre (24, 24)
     * and radius 24.
     */
    private val radius = iconSize / 2f
    private val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.RED
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.color_preview_stroke)
        color = ContextCompat.getColor(ctx, R.color.icon_outline)
    }

    private var renderJob: Job? = null

    init {
        updateColor()
    }

    private fun initIcon() {
        // The copy fixes the color for this render even if updateColor changes fillPaint while the
        // job runs.
        val paint = Paint(fillPaint)
        renderJob?.cancel()
        renderJob = CoroutineScope(Dispatchers.Main).launch {
            val icon = withContext(Dispatchers.Default) {
                val bmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                canvas.drawCircle(radius, radius, radius, paint)
                // The outline radius is pulled in by the stroke width. With radius 24 and stroke
                // 2, the ring is centred at 22 and covers 21 to 23, inside the fill edge.
                canvas.drawCircle(radius, radius, radius - strokePaint.strokeWidth, strokePaint)
                BitmapDrawable(resources, bmp)
            }

            this@ColorPalettePreference.icon = icon
        }
    }

    fun updateColor() {
        // With nothing stored under the key, the icon is red.
        fillPaint.color = preferences.getInt(key, Color.RED)

        initIcon()
    }
}
