package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that owns the bitmaps set on it: a replaced bitmap and the last one when the view
 * leaves the window are recycled.
 */
class ImageViewWRecycle(ctx: Context, attrs: AttributeSet?) : AppCompatImageView(ctx, attrs) {

    private var ownBitmap: Bitmap? = null

    override fun setImageBitmap(bm: Bitmap?) {
        val old = ownBitmap
        super.setImageBitmap(bm)
        ownBitmap = bm
        if (old != null && old !== bm && !old.isRecycled) old.recycle()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ownBitmap?.let {
            setImageDrawable(null)
            if (!it.isRecycled) it.recycle()
        }
        ownBitmap = null
    }
}
