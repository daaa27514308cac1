/*
 * Shows one image in a ScalableImageView, optionally full screen. onCreate applies the window
 * setup before super.onCreate, then fills the view from the intent extras "title", "bmp_url" and
 * "drawableResId", and last from the companion pendingDrawable, so each later source replaces the
 * image set by an earlier one.
 */
package com.miberen.mapapp.dlg

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ScalableImageView

class ImageScaleActivity : BaseActivity() {

    private lateinit var imgScaleView: ScalableImageView

    override fun onCreate(savedInstanceState: Bundle?) {

        // Window features must be requested before any content is added, so this block has to run
        // ahead of super.onCreate and setContentView.
        if (fullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            supportActionBar?.hide()
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.image_scale_activity)

        imgScaleView = findViewById(R.id.imgViewScalable)
        intent.extras?.let {
            if (it.containsKey("title")) {
                supportActionBar?.title = it.getString("title")
            }

            if (it.containsKey("bmp_url")) {
                imgScaleView.setImageURL(it.getString("bmp_url")!!)
            }

            if (it.containsKey("drawableResId")) {
                // -1 is returned only if the stored value is not an Int; ContextCompat.getDrawable
                // then throws Resources.NotFoundException.
                val resId = it.getInt("drawableResId", -1)
                val drawable = ContextCompat.getDrawable(this, resId)
                imgScaleView.setImageDrawable(drawable)
            }
        }

        pendingDrawable?.let { imgScaleView.setImageDrawable(it) }
    }

    companion object {
        private var pendingDrawable: Drawable? = null
        private var fullScreen = false
    }
}
