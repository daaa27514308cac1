package app.geo

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.graphics.Insets
import android.graphics.Point
import android.graphics.PorterDuff
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button

/**
 * A helper class for getting some screen-/display related values.
 *
 */
object DeviceUtils {

    /**
     * Return `true` if the device OS is Nougat or older, `false` otherwise.
     */
    /**
     * The given PendingIntent flags with FLAG_IMMUTABLE added from API 23 on, where a target of 31
     * and above must state the mutability.
     */
    fun pendingIntentFlags(flags: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags or android.app.PendingIntent.FLAG_IMMUTABLE else flags

    fun isPreNougat(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N

    /**
     * Check if the given [Activity] is alive (not `null` and not finishing).
     *
     * @param activity The [Activity] to check.
     * @return `true` if the [Activity] is alive, `false` otherwise.
     */
    fun isActivityAlive(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !isActivityDestroyed(activity)

    /**
     * Check if the given [Activity] is destroyed.
     *
     * @param activity The [Activity] to check.
     * @return `true` if the [Activity] is destroyed, `false` otherwise.
     */
    fun isActivityDestroyed(activity: Activity): Boolean {
        return activity.isDestroyed
    }

    /**
     * The permission lint check is suppressed here, so the app itself must hold the VIBRATE
     * permission. The duration is in milliseconds.
     */
    @SuppressLint("MissingPermission")
    fun vibrate(vibrator: Vibrator, duration: Long = 50L) {
        // From O a one-shot effect at default amplitude is used. Older versions fall back to the
        // duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(duration)
        }
    }

    /**
     * On supported devices add [PendingIntent.FLAG_IMMUTABLE] to the given
     * pending-intent flags.
     *
     * @param pendingIntentFlags The flags to pass through.
     * @return Given new flags with added [PendingIntent.FLAG_IMMUTABLE]
     * (based on Android version).
     */
    fun addImmutableFlag(pendingIntentFlags: Int): Int {
        // Below M the flags are returned unchanged.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags or PendingIntent.FLAG_IMMUTABLE
        } else {
            pendingIntentFlags
        }
    }

    /**
     * From R this is the window bounds minus, per side, the larger of the navigation-bar inset and
     * the cutout safe inset. For example, 1080x2400 bounds with a 126 px bottom bar and an 80 px
     * top cutout give 1080x2194. Before R it is the default display size.
     */
    private fun getDisplaySize(wm: WindowManager): Point {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsets =  wm.currentWindowMetrics.windowInsets
            val navigationBarInsets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
            val displayCutout = windowInsets.displayCutout

            val insets  = if (displayCutout != null) {
                Insets.max(navigationBarInsets, Insets.of(displayCutout.safeInsetLeft,
                    displayCutout.safeInsetTop,
                    displayCutout.safeInsetRight,
                    displayCutout.safeInsetBottom
                ))
            } else navigationBarInsets

            val actualWidth = wm.currentWindowMetrics.bounds.width() - (insets.right + insets.left)
            val actualHeight = wm.currentWindowMetrics.bounds.height() - (insets.top + insets.bottom)

            Point(actualWidth, actualHeight)
        } else {
            val point = Point()

            @Suppress("DEPRECATION")
            wm.defaultDisplay.getSize(point)

            point
        }
    }

    /**
     * Returns the (usable) window size in pixel of the application.
     *
     * @param ctx A `Context` to get some required system-services.
     * @return The size of the window in pixels.
     */
    fun getWindowSize(ctx: Context): Point {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        return getDisplaySize(wm)
    }

    /**
     * Set the appearance and 'enabled' state of the [Button].
     *
     * @param button The [Button] to update.
     * @param state `true` to show the button normally and make it enabled or
     * `false` to dim the button and make it disabled.
     */
    @Suppress("DEPRECATION")
    fun setButtonEnabled(button: Button, state: Boolean) {
        with(button) {

            val background = background

            // Disabled buttons get a gray multiply filter on the background and alpha 0.3.
            // Enabling clears the filter and restores full alpha, so both states can be toggled
            // repeatedly.
            if (!state) {
                background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
                alpha = 0.3f
            } else {
                background.colorFilter = null
                alpha = 1.0f
            }

            isEnabled = state
        }
    }
}
