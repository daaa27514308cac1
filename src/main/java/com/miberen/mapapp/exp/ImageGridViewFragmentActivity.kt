/*
 * Shows the image grid fragment as the whole content, with the launching intent's extras as its
 * arguments.
 */
package com.miberen.mapapp.exp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.media.ImageGridFragment

/**
 * Hosts the [ImageGridFragment], the grid of image files the map's menu opens.
 */
class ImageGridViewFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second grid.
        if (savedInstanceState == null) {
            val fragment = ImageGridFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, "frag_image_grid")
                .commit()
        }
    }
}
