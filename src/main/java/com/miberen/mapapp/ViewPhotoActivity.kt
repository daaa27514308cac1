/*
 * Shows one photo in a zoomable view. onCreate reads the extras: an optional thumbnail path, the
 * photo uri and a title. It resolves the uri to a local file to read EXIF, then has Picasso load
 * the uri, cross-fading from the shared-element transition view and rotating by the EXIF value.
 * The menu offers adding the photo to the gallery and an EXIF dialog, shown only when photoUri or
 * exifInterface is set. Finishing swaps back to the transition view so the return transition
 * animates it.
 */
package com.miberen.mapapp

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.exifinterface.media.ExifInterface
import app.dialog.AlertDialogFragment
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.PhotoUtils
import com.miberen.mapapp.ui.ScalableImageView
import com.miberen.mapapp.ui.ScalableImageView as PinchZoomImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Callback
import java.io.File
import java.io.IOException

/**
 * Activity to view a photo.
 *
 */
class ViewPhotoActivity : AppCompatActivity(), ScalableImageView.ScaleChangeListener {

    /**
     * Receives the full image. Its alpha is driven by the fade in loadImage.
     */
    private lateinit var imageView: PinchZoomImageView
    /**
     * The view the shared-element transition animates. It fades out as the full image fades in,
     * and is made opaque again before finishing.
     */
    private lateinit var imageViewTransition: ImageView
    private lateinit var toolbar: Toolbar

    private var photoUri: Uri? = null
    /**
     * Set only when the path from the extras exists on disk.
     */
    private var thumbFile: File? = null

    /**
     * Null when no local file was found or reading it failed. Drives the rotation and the
     * visibility of the EXIF menu item.
     */
    private var exifInterface: ExifInterface? = null

    private fun loadImage(uri: Uri) {
        // noFade turns off Picasso's own fade because the animator below does the cross-fade.
        // fit() scales the image to the view's measured size.
        val creator = Picasso.get().load(uri).noFade().fit()
        creator.into(imageView, object : Callback {
            override fun onSuccess() {
                // Runs over 300 ms. The interpolated value 0.5 at 150 ms puts both views at alpha
                // 0.5.
                val anim = ValueAnimator.ofFloat(0f, 1f)
                anim.repeatCount = 0
                anim.interpolator = AccelerateDecelerateInterpolator()
                anim.duration = 300

                anim.addUpdateListener { animation ->
                    val alpha = animation.animatedValue as Float
                    imageView.alpha = alpha
                    imageViewTransition.alpha = 1f - alpha
                }

                anim.start()
            }

            // On failure no fade runs, so the transition view stays visible.
            override fun onError(e: Exception) {}
        })

        // get the rotation info. - if available
        PhotoUtils.getExifRotation(exifInterface).takeIf { it != 0f }?.also {
            imageView.rotation = it
        }
    }

    private fun loadFullSizeImage(uri: Uri) {
        loadImage(uri)
        AppLog.i("loadFullSizeImage()")
    }

    override fun onScaleChanged(scale: Float) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_view_photo_v1)

        imageView = findViewById(R.id.iv)
        imageViewTransition = findViewById(R.id.iv_transition)
        // Must match the transition name used by the activity that launches this one.
        ViewCompat.setTransitionName(imageViewTransition, "view:image")

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        intent.extras?.also { extras ->
            if (extras.containsKey(EXTRAS_THUMB_FPATH)) {
                extras.getString(EXTRAS_THUMB_FPATH)?.also {
                    val f = File(it)
                    if (f.exists()) thumbFile = f
                }
            }

            if (extras.containsKey(EXTRAS_URI)) {
                val uri = Uri.parse(extras.getString(EXTRAS_URI))
                if (uri != null) {
                    // EXIF is read before loading because loadImage uses it for rotation. An
                    // IOException is logged and leaves exifInterface null.
                    PhotoUtils.findImageFile(this, uri)?.also {
                        try {
                            exifInterface = ExifInterface(it.absolutePath)
                        } catch (e: IOException) {
                            AppLog.e(e)
                        }
                    }
                    loadFullSizeImage(uri)
                }
                this.photoUri = uri
            }

            if (extras.containsKey(EXTRAS_TITLE)) {
                supportActionBar?.also {
                    it.title = extras.getString(EXTRAS_TITLE)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_ID_GALLERY_ADD, Menu.NONE, R.string.v1_gallery_add).apply {
            setIcon(R.drawable.camera_images)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        menu.add(Menu.NONE, MENU_ID_SHOW_EXIF, Menu.NONE, R.string.exif).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Goes through the override below, which prepares the views for the return
                // transition.
                supportFinishAfterTransition()
                return true
            }

            MENU_ID_GALLERY_ADD -> {
                photoUri?.also { PhotoUtils.saveToGallery(this@ViewPhotoActivity, it) }

                return true
            }
            MENU_ID_EDIT_PHOTO -> {
                try {
                    photoUri?.also { PhotoUtils.showImageChooser(this@ViewPhotoActivity, it) }

                } catch (e: Exception) {
                    AppLog.e(e)
                }

                return true
            }
            MENU_ID_SHOW_EXIF -> {
                val dlg = AlertDialogFragment()
                val args = Bundle()
                args.putString("title", "ExifData")
                // Relies on onPrepareOptionsMenu hiding this item whenever exifInterface is null.
                args.putString("msg", PhotoUtils.describeExif(this, exifInterface!!))
                args.putBoolean("bt.neg.visible", false)
                dlg.arguments = args
                DialogHelper.showDialog(supportFragmentManager, dlg)
                return true
            }
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(MENU_ID_GALLERY_ADD)?.also {
            // The gallery item appears only when a uri came in with the extras.
            it.isVisible = (photoUri != null)
        }
        menu.findItem(MENU_ID_SHOW_EXIF)?.also {
            it.isVisible = (exifInterface != null)
        }

        return true
    }

    /**
     * Fadeout this activity.
     */
    override fun supportFinishAfterTransition() {
        // Hides the zoomed image and makes the transition view opaque, so the return animation
        // shows that view.
        imageView.visibility = View.GONE
        imageViewTransition.alpha = 1f
        super.supportFinishAfterTransition()
    }

    companion object {
        const val EXTRAS_URI = "photo_uri"
        const val EXTRAS_THUMB_FPATH = "thumb_fpath"
        const val EXTRAS_TITLE = "title"

        /**
         * The ids are 1, 2 and 3, since Menu.FIRST is 1.
         */
        private const val MENU_ID_GALLERY_ADD = Menu.FIRST
        private const val MENU_ID_EDIT_PHOTO = Menu.FIRST + 1
        private const val MENU_ID_SHOW_EXIF = Menu.FIRST + 2
    }
}
