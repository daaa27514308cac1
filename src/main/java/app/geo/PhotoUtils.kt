/*
 * Supplies photo handling for the app: it launches gallery, chooser or camera intents and turns
 * the returned image into a local file and content URI. It also reads EXIF rotation and location,
 * rotates and rescales bitmaps, and caches circular thumbnails. The launch methods first clear the
 * shared fields photoUri, imageFile and pendingFile and then fill them again while building a
 * capture intent. getPreparedPhotoUriAsync reads those fields back when the result intent carries
 * no data URI, so a launch must come before the result is handled. Heavy work runs on the IO
 * dispatcher and callbacks are invoked on the main dispatcher.
 */
package app.geo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment

import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.R

import com.squareup.picasso.Picasso

import com.squareup.picasso.Transformation as ImageTransformation

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("unused")
object PhotoUtils {

    /**
     * Set by getFileUri. Read together with imageFile as the fallback result once a capture
     * returns without a data URI.
     */
    private var photoUri: Uri? = null
    private var pendingFile: File? = null

    /**
     * The target file of the most recent createImageFile or createNamedImageFile call;
     * clearPending resets it before each launch.
     */
    private var imageFile: File? = null

    /**
     * getExternalFilesDir can return null when external storage is unavailable, and callers pass
     * that null straight into File(parent, name).
     */
    fun getPicturesDir(ctx: Context): File? = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    private fun createImageFile(ctx: Context): File {
        // The name has one-second resolution, so two captures in the same second map to the same
        // jpg path.
        val timeStamp = createTimestamp()
        val storageDir = getPicturesDir(ctx)
        val file = File(storageDir, "$timeStamp.jpg")
        this.imageFile = file
        return file
    }

    private fun createCaptureUri(ctx: Context): Uri {
        val file = createImageFile(ctx)
        return getFileUri(ctx, file)
    }

    /**
     * Returns true only when the caller may proceed. After it fires a request it returns false, so
     * the caller must launch again once the grant arrives. From Tiramisu on, the write permission
     * is not requested at all.
     */
    private fun requestStoragePermission(activity: Activity, permissionRequestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true
        }

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                permissionRequestCode
            )
            return false
        }
        return true
    }

    private fun requestCameraPermission(activity: Activity, permissionRequestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                permissionRequestCode
            )
            return false
        }
        return true
    }

    /**
     * The && chain short-circuits: the camera is requested only after storage is granted, and both
     * requests share one request code.
     */
    private fun hasCameraAndStoragePermission(activity: Activity, requestCode: Int): Boolean {
        return DeviceUtils.isActivityAlive(activity) &&
            requestStoragePermission(activity, requestCode) &&
            requestCameraPermission(activity, requestCode)
    }

    /**
     * The ACTION_GET_CONTENT intent is the chooser's main target, and the ACTION_PICK gallery
     * intent is offered next to it through EXTRA_INITIAL_INTENTS.
     */
    private fun createGalleryIntent(ctx: Context): Intent {
        val getContentIntent: Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }

        val pickIntent: Intent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
            }

        return Intent.createChooser(getContentIntent, ctx.getString(R.string.select_image)).apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
        }
    }

    private fun createChooserIntent(ctx: Context): Intent {
        val getContentIntent: Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }

        val pickIntent: Intent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
            }

        // Building this intent already creates the image file and sets imageFile and photoUri,
        // even when the user goes on to pick from the gallery. A data URI in the result then takes
        // precedence over those fields.
        val captureIntent = createCaptureIntent(ctx)

        return Intent.createChooser(getContentIntent, ctx.getString(R.string.select_image)).apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent, pickIntent))
        }
    }

    fun launchPickImage(
        activity: Activity,
        requestCode: Int,
        resultLauncher: ActivityResultLauncher<Intent>
    ) {
        // Resetting first keeps a stale capture from a previous launch from being returned by
        // getPreparedPhotoUriAsync.
        clearPending()
        if (!hasCameraAndStoragePermission(activity, requestCode)) return

        resultLauncher.launch(createGalleryIntent(activity))
    }

    fun launchChooser(
        activity: Activity,
        requestCode: Int,
        resultLauncher: ActivityResultLauncher<Intent>
    ) {
        clearPending()
        if (!hasCameraAndStoragePermission(activity, requestCode)) return

        resultLauncher.launch(createChooserIntent(activity))
    }

    fun startCameraCapture(fragment: Fragment, requestCode: Int) {
        // A fragment that is no longer attached has no activity, and the call then does nothing.
        val activity = fragment.activity ?: return
        clearPending()
        if (!hasCameraAndStoragePermission(activity, requestCode)) return

        fragment.startActivityForResult(createCaptureIntent(fragment.requireContext()), requestCode)
    }

    private fun createCaptureIntent(ctx: Context): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            // With EXTRA_OUTPUT set, the camera writes into the FileProvider URI of a fresh
            // timestamped file in the pictures directory.
            putExtra(MediaStore.EXTRA_OUTPUT, createCaptureUri(ctx))
        }
    }

    /**
     * Hands the URI to ShareUtils with the share_image title and a JPEG mime type; no file is
     * written here.
     */
    fun saveToGallery(ctx: Context, uri: Uri) {
        ShareUtils.shareFileWithText(
            ctx,
            uri, ctx.getString(R.string.share_image),
            null,
            null, "image/jpeg"
        )
    }

    fun showImageChooser(ctx: Context, contentUri: Uri) {
        val shareUri = contentUri

        val shareIntent = Intent(Intent.ACTION_VIEW).apply {
            // The read grant lets the viewing app open a FileProvider content URI it could not
            // otherwise access.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            type = "image/*"
            data = shareUri
            putExtra(Intent.EXTRA_STREAM, shareUri)
        }

        val intent = Intent.createChooser(shareIntent, ctx.getString(R.string.view_image))

        ctx.startActivity(intent)
    }

    private fun clearPending() {
        imageFile = null
        photoUri = null
        pendingFile = null
    }

    /**
     * Unlike createImageFile, this method takes a caller-supplied name, such as a display name
     * from another app, so the name is validated before it is stored in imageFile.
     */
    fun createNamedImageFile(ctx: Context, imageFileName: String): File {
        val storageDir = getPicturesDir(ctx)
        val file = File(storageDir, imageFileName)
        requireInside(storageDir, file)
        this.imageFile = file
        return file
    }

    /**
     * Compares canonical paths, which resolves ".." and symlinks. For "a.jpg" the path becomes
     * base/a.jpg and passes, while "../a.jpg" resolves outside the base and throws. The added
     * separator also rejects a name that resolves to the base itself, and a sibling directory
     * whose name merely starts with the base name.
     */
    private fun requireInside(baseDir: File?, file: File) {
        val basePath = (baseDir ?: File("")).canonicalPath
        val filePath = file.canonicalPath
        if (!filePath.startsWith(basePath + File.separator)) {
            throw IllegalArgumentException("Invalid image file name: ${file.name}")
        }
    }

    private fun createTimestamp(): String {
        return SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
    }

    fun describeExif(ctx: Context, exifData: ExifInterface): String {
        val sb = StringBuilder()
        val dateTime = exifData.getAttribute(ExifInterface.TAG_DATETIME)
        sb.append(ctx.getString(R.string.date)).append(":\t$dateTime").append("\n")
        // The rotation value comes from getExifRotation, so for example an image tagged ROTATE_270
        // prints as -90.0.
        sb.append("Rotation:\t${getExifRotation(exifData)}")

        // latLong is null when the image has no GPS tags, and then the location line is left out
        // entirely.
        val latLon = exifData.latLong
        if (latLon != null) {
            sb.append("\n")
                .append(ctx.getString(R.string.location))
                .append(":\n")
                .append(
                    CoordFormatFactory.fromDefaultPreferences(ctx)
                        .formatLatLon(latLon[0], latLon[1])
                )
        }

        return sb.toString()
    }

    /**
     * Returns degrees for Matrix.postRotate. ROTATE_270 maps to -90, which is the same turn as
     * 270. Mirrored and transverse orientations, and a missing tag, fall through to 0.
     */
    fun getExifRotation(exifData: ExifInterface?): Float {
        if (exifData == null) {
            return 0f
        }

        val orientation = exifData.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        var rotate = 0f
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate = -90f
        }

        return rotate
    }

    /**
     * The indices line up with scaleTypeNames: index 0 and any value outside 1..6 give CENTER, and
     * 3 gives FIT_CENTER, matching "Fit_Center".
     */
    fun scaleTypeOf(index: Int): ImageView.ScaleType {
        return when (index) {
            1 -> ImageView.ScaleType.CENTER_CROP
            2 -> ImageView.ScaleType.CENTER_INSIDE
            3 -> ImageView.ScaleType.FIT_CENTER
            4 -> ImageView.ScaleType.FIT_END
            5 -> ImageView.ScaleType.FIT_START
            6 -> ImageView.ScaleType.FIT_XY
            else -> ImageView.ScaleType.CENTER
        }
    }

    fun scaleTypeNames() : Array<String> {
        return arrayOf("Center", "Center_Crop", "Center_Inside", "Fit_Center", "Fit_End", "Fit_Start", "Fit_XY")
    }

    /**
     * Null tells Bitmap.createBitmap to copy without transforming. Otherwise createBitmap sizes
     * the result to the rotated bounds, so a 90-degree turn of 400x300 yields 300x400.
     */
    private fun createRotationMatrix(w: Int, h: Int, rotation: Float): Matrix? {
        if (rotation == 0f) {
            return null
        }

        return Matrix().apply {
            postRotate(rotation, w / 2f, h / 2f)
        }
    }

    /**
     * The stream must be fresh, because ExifInterface has already consumed the one it was built
     * from.
     */
    private fun rotateAndSave(ei: ExifInterface, stream: InputStream, file: File) {
        val rotate = getExifRotation(ei)

        // Decodes the full image into memory before rotating, so peak usage is roughly two
        // full-size bitmaps.
        val original = BitmapFactory.decodeStream(stream)
        val w: Int = original.width
        val h: Int = original.height
        val matrix = createRotationMatrix(w, h, rotate)
        val rotated = Bitmap.createBitmap(original, 0, 0, w, h, matrix, true)

        FileOutputStream(file).use { fos ->
            rotated.compress(Bitmap.CompressFormat.JPEG, 79, fos)
        }

        original.recycle()
        // the pixels are rotated now, so the stored orientation is reset to normal
        val ei2 = ExifInterface(file.absolutePath)
        ei2.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
        ei2.saveAttributes()
    }

    /**
     * Also stores the URI in the shared photoUri field, so every call, including calls from the
     * result path, replaces the pending capture URI.
     */
    fun getFileUri(ctx: Context, photoFile: File): Uri {
        photoUri = FileProvider.getUriForFile(
            ctx, "${ctx.getString(R.string.targetPackage)}.SharedFilesProvider",
            photoFile
        )

        AppLog.logMessage("file uri: $photoUri")

        return photoUri!!
    }

    /**
     * Picasso expects transform to recycle the source whenever it returns a different bitmap, and
     * key feeds Picasso's cache key for the transformed result.
     */
    class CircleTransformation : ImageTransformation {

        override fun transform(source: Bitmap): Bitmap {
            // Crops a centered square. For 400x300, size is 300, x is 50 and y is 0.
            val size = min(source.width, source.height)

            val x = (source.width - size) / 2
            val y = (source.height - size) / 2

            val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
            // createBitmap can return the source itself when the crop covers it exactly, and
            // recycling it then would destroy the bitmap the shader still needs.
            if (squaredBitmap != source) {
                source.recycle()
            }

            // The fallback covers sources with no config. ARGB_8888 keeps the corners outside the
            // circle transparent.
            val bitmap = Bitmap.createBitmap(size, size, source.config ?: Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            val paint = Paint()
            val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = shader
            paint.isAntiAlias = true

            val r = size / 2f
            canvas.drawCircle(r, r, r, paint)

            squaredBitmap.recycle()
            return bitmap
        }

        override fun key(): String {
            return "circle"
        }
    }

    /**
     * Picasso's get() is synchronous and fails on the main thread, so this must run off it, as
     * getOrCreateThumbnailAsync does.
     */
    private fun loadCircleBitmap(ctx: Context, imgFile: File, size: Int): Bitmap? {
        return try {
            Picasso.get().load(imgFile).resize(size, size).transform(CircleTransformation())
                .get()
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }

    fun getThumbFileForUri(ctx: Context, filePrefix: String, imageUri: Uri): File? {
        // A URI with no path segments has no last segment, so no thumbnail name can be built and
        // the method returns null.
        val lastPathSegment = imageUri.lastPathSegment ?: return null
        return getThumbFile(ctx, filePrefix, lastPathSegment)
    }

    fun getThumbFile(ctx: Context, filePrefix: String, fName: String): File {
        var dir = getThumbsDir(ctx)
        // mkdir creates only the thumbs folder itself, which relies on the cache directory already
        // existing.
        if (!dir.exists()) dir.mkdir()
        dir = File(dir, filePrefix + fName)
        return dir
    }

    fun getThumbsDir(ctx: Context): File {
        return File(ctx.cacheDir, "thumbs")
    }

    /**
     * Thumbnails are cached under prefix plus photo name. An existing file is reused as-is even if
     * the photo has changed since.
     */
    fun getOrCreateThumbnail(
        ctx: Context,
        photoFile: File,
        thumbsPrefix: String,
        thumbSize: Int
    ): Bitmap? {
        val thumb = getThumbFile(ctx, thumbsPrefix, photoFile.name)
        return if (thumb.exists()) {
            BitmapFactory.decodeFile(thumb.absolutePath)
        } else {
            val thumbBitmap = loadCircleBitmap(ctx, photoFile, thumbSize)
            if (thumbBitmap != null) {
                FileOutputStream(thumb).use { fos ->
                    thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
            }
            thumbBitmap
        }
    }

    /**
     * Scales to exactly dw by dh, so the aspect ratio changes unless the caller passes matching
     * proportions. A failed decode or write ends in the catch and returns null.
     */
    fun scaleAndSave(inFile: File, outFile: File, dw: Int, dh: Int, returnBitmap: Boolean): Bitmap? {
        val original = BitmapFactory.decodeFile(inFile.absolutePath)
        return try {
            val scaled: Bitmap = Bitmap.createScaledBitmap(original, dw, dh, true)
            FileOutputStream(outFile).use { fos ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 79, fos)
                fos.flush()
            }

            return if (returnBitmap) scaled else {
                scaled.recycle()
                null
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }

    fun getOrCreateThumbnailAsync(
        ctx: Context,
        photoFile: File,
        thumbsPrefix: String,
        thumbSize: Int,
        cb: (Bitmap?) -> Unit
    ) {
        // Each call creates its own scope, so nothing cancels the work when the caller's screen
        // goes away; the callback runs on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val bmp = withContext(Dispatchers.IO) {
                getOrCreateThumbnail(ctx, photoFile, thumbsPrefix, thumbSize)
            }
            cb(bmp)
        }
    }

    fun findImageFile(ctx: Context, uri: Uri): File? {
        // Looks only inside the app's pictures directory, matched by the URI's last path segment.
        val pictureFile = File(getPicturesDir(ctx), uri.lastPathSegment)
        if (!pictureFile.exists()) {
            return null
        }
        return pictureFile
    }

    class ImageInfo(
        val width: Int, val height: Int, val fileSize: Long, private val mimeType: String
    )

    fun readImageInfo(imgFile: File): ImageInfo? {

        return try {
            val opts = BitmapFactory.Options().apply {
                // With this option set, only the header is read: the out fields are filled and no
                // pixel memory is allocated.
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeFile(imgFile.absolutePath, opts)

            val width = opts.outWidth
            val height = opts.outHeight
            // If the header cannot be read, outMimeType is null. The non-null ImageInfo parameter
            // then throws, and the catch returns null.
            val mimeType = opts.outMimeType
            val fileSize = imgFile.length()

            ImageInfo(width, height, fileSize, mimeType)
        } catch (e: Exception) {
            AppLog.logError(e)
            return null
        }
    }

    /**
     * result holds the content URI and the local file, or is null; message is non-null only when
     * an exception occurred.
     */
    fun interface PreparedPhotoCallback {
        fun onPrepared(
            result: Pair<Uri, File>?,
            message: String?
        )
    }

    /**
     * Returns the picked or captured photo to the callback. A data URI is copied into the pictures
     * directory, optionally rotated upright; without one, the pending capture fields are returned.
     * Errors become a null result plus a message.
     */
    fun getPreparedPhotoUriAsync(
        ctx: Context,
        data: Intent?,
        callback: PreparedPhotoCallback,
        normalize: Boolean

    ) {
        CoroutineScope(Dispatchers.Main).launch {
            var resultError: Exception? = null
            val result: Pair<Uri, File>? = withContext(Dispatchers.IO) {
                if (data != null && data.data != null) {
                    try {
                        data.data?.let { uri ->
                            val displayName = FileUtils.getDisplayName(ctx, uri) ?: createTimestamp()

                            // Throws for names that would escape the pictures directory. The catch
                            // below turns that into a null result with the exception's message.
                            val outFile = createNamedImageFile(ctx, displayName)
                            PhotoUtils.pendingFile = outFile

                            val contentResolver = ctx.applicationContext.contentResolver

                            val streamOne = contentResolver.openInputStream(uri)
                            streamOne?.use {
                                if (normalize) {
                                    // ExifInterface reads through this stream, which is why a
                                    // second stream is opened for the pixel decode.
                                    val ei = ExifInterface(streamOne)

                                    val streamSecond = contentResolver.openInputStream(uri)
                                    streamSecond?.use {
                                        PhotoUtils.rotateAndSave(ei, streamSecond, outFile)
                                    }
                                } else {
                                    FileUtils.copyStreamToFile(streamOne, outFile)
                                }

                                // The broadcast asks the media scanner to index the new file.
                                val mediaScanIntent =
                                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                val contentUri = Uri.fromFile(outFile)
                                mediaScanIntent.data = contentUri
                                ctx.sendBroadcast(mediaScanIntent)
                            }
                            return@withContext getFileUri(ctx, outFile) to outFile
                        }
                    } catch (e: Exception) {
                        AppLog.logError(e)
                        resultError = e
                        null
                    }
                } else if (photoUri != null && imageFile != null) {
                    // This branch covers a capture with EXTRA_OUTPUT, whose result has no data
                    // URI. The file and URI were set when the capture intent was built.
                    Pair(photoUri!!, imageFile!!)
                } else {
                    null
                }
            }
            // When the exception has no message, a generic error string is used instead; without
            // an error the message stays null.
            val message = resultError?.let { it.message ?: ctx.getString(R.string.error_occurred) }
            callback.onPrepared(result, message)
        }
    }
}
