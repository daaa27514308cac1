package app.geo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.miberen.mapapp.R

object ScreenUtils {

    /**
     * Used by [getMinScreenSize].
     */
    private var cachedMinScreenSize: Int = 0

    /**
     * Returns the minimal available height (portrait mode) or width (landscape mode) of the screen in pixels.
     *
     * @param ctx The Context is needed.
     * @return The minimal available height (portrait mode) or width (landscape mode) of the screen in pixels
     */
    fun getMinScreenSize(ctx: Context): Int {
        // 0 means not yet computed, and the first result is kept for the whole process. Taking the
        // smaller side makes it the same in portrait and landscape.
        if (cachedMinScreenSize == 0) {
            val apiLevel = Build.VERSION.SDK_INT

            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            cachedMinScreenSize = when {
                (apiLevel < Build.VERSION_CODES.R) -> {
                    val size = Point()

                    @Suppress("DEPRECATION")
                    val defaultDisplay = wm.defaultDisplay
                    defaultDisplay.getSize(size)

                    Math.min(size.x, size.y)
                }
                else -> {
                    val bounds = wm.currentWindowMetrics.bounds

                    Math.min(bounds.width(), bounds.height())
                }
            }
        }
        return cachedMinScreenSize
    }

    /**
     * Used by [getScaleFactor].
     */
    private var cachedDensity: Float = 0f

    /**
     * Compute the scale factor depending on the resources default size.
     *
     * @param ctx The [Context] is needed to get the resources and screen size.
     * @return The scale factor.
     */
    fun getScaleFactor(ctx: Context): Float {
        // A result of 0 is not cached and is recomputed on the next call.
        if (cachedDensity == 0f) {
            val res = ctx.resources
            val target = res.getDimension(R.dimen.base_screen_size)

            // Both values are in pixels. Example: a smaller side of 1080 px and base_screen_size
            // of 360 px give 3.0.
            cachedDensity = getMinScreenSize(ctx) / target
        }
        return cachedDensity
    }

    /**
     * Returns the screen layout size class (small to xlarge), or -1 if it is undefined.
     */
    fun getScreenSizeClass(ctx: Context): Int {
        // Keeps only the size bits of screenLayout, so long/round flags do not affect the result.
        return when (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> Configuration.SCREENLAYOUT_SIZE_SMALL
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> Configuration.SCREENLAYOUT_SIZE_NORMAL
            Configuration.SCREENLAYOUT_SIZE_LARGE -> Configuration.SCREENLAYOUT_SIZE_LARGE
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> Configuration.SCREENLAYOUT_SIZE_XLARGE
            else -> -1 // undefined
        }
    }


    /**
     * Hide the keyboard if a View is present.
     */
    fun hideKeyboard(ctx: Context, view: View?) {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With a null view nothing is hidden.
        if (view != null)
            imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Locks or unlocks the current screen orientation. It will be decided by the Activity's requestedOrientation.
     *
     * @param activity The current Activity.
     * @param doLock Lock it (true) or unlock it (false).
     */
    fun setOrientationLock(activity: Activity?, doLock: Boolean) {
        // A null activity makes this a no-op.
        activity ?: return

        if (doLock) applyOrientation(activity)
        else unlockOrientation(activity)
    }

    @Suppress("DEPRECATION")
    @SuppressLint("WrongConstant")
    private fun applyOrientation(activity: Activity) {
        // An explicit requested orientation is kept as it is. Only unspecified, behind and user
        // are replaced by the current orientation.
        val orientation = when {
            (
                    activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ||
                            activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND ||
                            activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER
                    ) -> {

                when (activity.resources.configuration.orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        // Portrait is set here and returns early, while landscape falls through to
                        // the assignment below.
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        return
                    }
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    Configuration.ORIENTATION_SQUARE -> {
                        // A square configuration is left unspecified, so nothing gets locked.
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        return
                    }
                    else -> {
                        // An undefined orientation leaves the request unchanged.
                        return
                    }
                }
            }
            else -> activity.requestedOrientation
        }

        activity.requestedOrientation = orientation
    }

    /**
     * Unlock the orientation.
     */
    private fun unlockOrientation(activity: Activity){
        // Always sets UNSPECIFIED, so an explicit orientation requested before locking is not
        // restored.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
