package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.miberen.mapapp.R
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.ScreenUtils

/**
 * A progress UI container with a circular progress bar by default.
 * The msg argument sets a custom message.
 * If lck_or is set to true, the screen orientation is locked until the view is destroyed.
 * If the prg_hor argument is present, a horizontal progress bar is shown instead of the circular one.
 * The prg_ind argument determines if the horizontal progress bar is indeterminate (true).
 * The prg_max argument defines the upper limit for the progress (3 if not given).
 * If the bg_scrim argument is defined, the color will be used as background of the container.
 */
class ProgressDialogFragment : DialogFragment() {

    companion object ProgressDialogHelper {
        /**
         * Shows the progress UI in the given activity.
         *
         * @param activity The activity on which this is called.
         * @param containerId The id of the container to which the progress UI will be added.
         * @param msg The optional message.
         */
        fun showProgress(activity: FragmentActivity?, containerId: Int, msg: String? = null) {
            if (activity == null || activity.isFinishing || DeviceUtils.isActivityDestroyed(activity)) {
                return
            }
            val frag = ProgressDialogFragment()
            val args = Bundle()
            msg?.let {
                args.putString("msg", it)
            }
            // This helper always sets bg_scrim and never lck_or or prg_hor, so it shows the
            // circular bar over a scrim.
            args.putInt("bg_scrim", ContextCompat.getColor(activity, R.color.scrim))
            frag.arguments = args
            with(activity.supportFragmentManager) {
                // The fragment goes into containerId as part of the activity's layout, not as a
                // separate dialog window. Allowing state loss lets it show after state was saved,
                // at the cost of not being restored.
                beginTransaction().add(containerId, frag, TAG).commitAllowingStateLoss()
            }
        }

        /**
         * Close / dismiss the progress UI on the given activity.
         */
        fun dismissProgress(activity: FragmentActivity?) {
            try {
                if (activity == null || activity.isFinishing || DeviceUtils.isActivityDestroyed(activity)) {
                    return
                }
                with(activity.supportFragmentManager) {
                    findFragmentByTag(TAG)?.also {
                        // Each call removes at most one fragment with this tag. Allowing state
                        // loss lets it be removed after state was saved.
                        beginTransaction().remove(it).commitAllowingStateLoss()
                    }
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }

        }

        private const val TAG = "frg_pgr"
    }

    private var orientationLocked = false

    /**
     * Both views are set in onCreateView, so setMessage and setProgress must not be called before
     * it.
     */
    private lateinit var messageView: TextView
    private lateinit var horizontalProgressBar: ProgressBar

    fun setMessage(msg: String) {
        messageView.text = msg
    }

    fun setProgress(progress: Int) {
        try {
            horizontalProgressBar.progress = progress
        } catch (e: IllegalStateException) {
            AppLog.logError(e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.progress_dialog, container, false)
        messageView = view.findViewById(R.id.tv_prg_msg)
        val circularProgressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        horizontalProgressBar = view.findViewById(R.id.progress_bar_horizontal)
        arguments?.let {
            if (it.containsKey("msg")) {
                messageView.text = it.getString("msg")
            }
            if (it.containsKey("lck_or") && it.getBoolean("lck_or")) {
                // The lock is released in onDestroyView, and only when this instance set it.
                ScreenUtils.setOrientationLock(activity, true)
                orientationLocked = true
            }
            if (it.containsKey("bg_scrim")) {
                view.findViewById<View>(R.id.scrim_container).setBackgroundColor(it.getInt("bg_scrim"))
            }
            if (it.containsKey("prg_hor")) {
                circularProgressBar.visibility = View.GONE
                horizontalProgressBar.visibility = View.VISIBLE
                if (it.containsKey("prg_ind") && it.getBoolean("prg_ind")) {
                    horizontalProgressBar.isIndeterminate = true
                }
                // With the default maximum of 3 and a starting progress of 1, the bar opens one
                // third full.
                horizontalProgressBar.max = if (it.containsKey("prg_max")) it.getInt("prg_max") else 3
                horizontalProgressBar.progress = 1
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (orientationLocked) {
            ScreenUtils.setOrientationLock(activity, false)
        }
    }
}
