/*
 * Shows one photo given as a URI argument and lets the user take a new one with a camera button.
 * loadPhoto either shows an existing thumbnail file through Picasso or loads the source URI. On
 * success it reads the EXIF rotation, rotates the view and then renders the view into a JPEG
 * thumbnail file, which later loads can reuse. A click on the photo passes the image view, the URI
 * and the thumbnail file to the host activity if it implements Callback. imageView is set in
 * onCreateView, so loadPhoto and setScaleType must only run after it.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import app.geo.AppLog
import app.geo.PhotoUtils
import app.geo.getMessageOrDefault
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment to show a single photo with a small camera button.
 */
class ViewPhotoFragment : Fragment() {

    companion object {
        /**
         * Request code passed to the camera capture and checked again in onActivityResult.
         */
        const val FULL_PHOTO_ACTIVITY = 45345
        /**
         * Argument keys read in onCreateView: a URI string loaded at start, and a boolean that
         * adds a rounded-corner background and clips the image to it.
         */
        const val ARG_PHOTO_URI = "photo_uri"
        const val ARG_ROUNDED_CORNERS = "rounded_corners"
    }

    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var imageView: ImageView
    private var titleView: TextView? = null
    private var photoUri: Uri? = null
    /**
     * Set only after a successful load from the source URI; renderThumb uses it to rotate the
     * canvas the same way as the view.
     */
    private var exif: ExifInterface? = null
    private var thumbFile: File? = null
    /**
     * While true, loadPhoto shows an existing thumbnail file instead of loading the source;
     * setScaleType clears it for the rest of the fragment's life.
     */
    private var useCache = true

    /**
     * May be implemented by the parent Activity; gets called on a click on the photo.
     */
    interface Callback {

        /**
         * thumbFile is null until a thumbnail has been found in the cache or written by
         * renderThumb.
         */
        fun onPhotoReady(view: ImageView, photoUri: Uri?, thumbFile: File?)
    }

    val uri: Uri?
        get() = photoUri

    // Draws the displayed image into the given file as a JPEG thumbnail.
    private fun renderThumb(file: File) {
        // Drawing stays on the main thread because it reads the view; only compressing and writing
        // switch to IO. thumbFile is assigned after the stream closes, so callers never get a
        // half-written file. The canvas pivots at the view centre, e.g. (200, 150) for a 400x300
        // view.
        CoroutineScope(Dispatchers.Main).launch {
            val bitmap = Bitmap.createBitmap(imageView.width, imageView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            exif?.let {
                val rotation = PhotoUtils.getExifRotation(it)
                if (rotation != 0f)
                    canvas.rotate(rotation, imageView.width / 2f, imageView.height / 2f)
            }
            imageView.draw(canvas)
            withContext(Dispatchers.IO) {
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 79, it) }
                bitmap.recycle()
                thumbFile = file
            }
            titleView?.text = "Thumb rendered: ${file.absolutePath}"
        }
    }

    /**
     * Does nothing when the host activity does not implement Callback.
     */
    private fun onImageClick(view: View) {
        (activity as? Callback?)?.let {
            it.onPhotoReady(imageView, photoUri, thumbFile)
        }
    }

    private fun onPickClick(@Suppress("UNUSED_PARAMETER") view: View) {
        PhotoUtils.startCameraCapture(this, FULL_PHOTO_ACTIVITY)
    }

    fun loadPhoto(uri: Uri) {
        imageView.visibility = View.VISIBLE
        try {
            // A null thumbnail file ends the load early, leaving the image view empty and photoUri
            // unchanged.
            val cacheFile = PhotoUtils.getThumbFileForUri(requireContext(), "wp_details_thumb_", uri) ?: return

            if (useCache && cacheFile.exists()) {
                Picasso.get().load(cacheFile).into(imageView)
                thumbFile = cacheFile
                titleView?.text = cacheFile.absolutePath
            } else {
                Picasso.get().load(uri).noFade().into(imageView, object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                        // The fragment may be detached by the time Picasso reports success.
                        // context is then null, and the EXIF and thumbnail steps are skipped.
                        val ctx = context ?: return
                        PhotoUtils.findImageFile(ctx, uri)?.let {
                            try {
                                exif = ExifInterface(it.absolutePath)
                            } catch (e: IOException) {
                                AppLog.e(e)
                            }
                        }

                        exif?.let {
                            val rotation = PhotoUtils.getExifRotation(it)
                            if (rotation != 0f) imageView.rotation = rotation
                        }

                        // Posted so the thumbnail is drawn after this callback, sized from the
                        // view's width and height; createBitmap rejects a zero width or height.
                        imageView.post {
                            renderThumb(cacheFile)
                        }
                    }

                    override fun onError(e: Exception) {
                        Toast.makeText(context, e.getMessageOrDefault(), Toast.LENGTH_SHORT).show()
                    }
                })
            }
            // Recorded once the load has started, not once it finishes, so setScaleType reloads
            // this URI even if this load fails.
            photoUri = uri
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }

    /**
     * This method gets called after a photo shot.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK for the request code above is handled; a result without extras is
        // ignored.
        if (resultCode == Activity.RESULT_OK && (requestCode == FULL_PHOTO_ACTIVITY)) {
            val extras = data?.extras ?: return
            val bitmap = extras.get("data") as Bitmap
            imageView.setImageBitmap(bitmap)
            imageView.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.l_photo, container, false)
        viewSwitcher = view.findViewById(R.id.viewswitcher)
        imageView = view.findViewById(R.id.iv_photo)
        imageView.setOnClickListener { onImageClick(it) }

        view.findViewById<ImageButton>(R.id.btn_add_photo).setOnClickListener { onPickClick(it) }

        arguments?.let { args ->
            if (args.containsKey(ARG_ROUNDED_CORNERS) && args.getBoolean(ARG_ROUNDED_CORNERS, false)) {
                imageView.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_rounded_corners)
                imageView.clipToOutline = true
            }
            if (args.containsKey(ARG_PHOTO_URI)) {
                val uriStr = args.getString(ARG_PHOTO_URI)
                try {
                    val uri = Uri.parse(uriStr)
                    loadPhoto(uri)
                } catch (e: Exception) {
                    AppLog.e(e)
                    titleView?.text = e.message
                }
            }
        }
        return view
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        useCache = false
        imageView.scaleType = scaleType
        // Because the cache is now off, this reload goes through the source URI and writes a fresh
        // thumbnail in the new scale type.
        photoUri?.let { loadPhoto(it) }
    }
}
