package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.NetworkUtils

/**
 * This DialogFragment shows a dialog to the user and asks for feedback whether to rate the app.
 *
 * There are several different answers. Either it forwards to the store so the rating can be given or
 * the dialog will not be asked again.
 *
 * In addition there is a third button to be asked later.
 */
class RatingDialogFragment : DialogFragment() {

    private fun saveAskLater() {
        // Without a context nothing is persisted, but askLaterShown is still set below.
        context?.let {
            getRatingPrefs(it).edit().putBoolean("ask_later", true).putLong("ask_later_ts", System.currentTimeMillis()).apply()
        }
        askLaterShown = true
    }

    private fun saveDontAsk() {
        context?.let {
            getRatingPrefs(it).edit().putBoolean("dont_ask", true).apply()
        }
    }

    private fun openRatingAndSave() {
        // mark rated
        activity?.let {
            RatingForwardActivity.start(it)

            it.applicationContext?.let {ctx ->
                getRatingPrefs(ctx).edit().putBoolean("rated", true).apply()
                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("app_rated", true).apply()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()

        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(getString(R.string.rateTitle, getString(R.string.appName)))
        builder.setMessage(R.string.rateMessage)
        builder.setPositiveButton(R.string.rateNow) { dialog, which -> openRatingAndSave() }
        builder.setNegativeButton(R.string.rateNever) { dialog, which -> saveDontAsk() }
        builder.setNeutralButton(R.string.rateLater) { dialog, which -> saveAskLater() }

        return builder.create()
    }

    companion object {
        /**
         * Lives in the companion, so after "later" is chosen the dialog stays hidden for the rest
         * of the process, even if the prefs write was skipped.
         */
        private var askLaterShown = false

        private fun getRatingPrefs(ctx: Context): SharedPreferences {
            return ctx.getSharedPreferences("rating", Context.MODE_PRIVATE)
        }

        /**
         * Show the rating dialog only if there are at least 4 app starts.
         */
        fun showIfEligible(activity: FragmentActivity, appStartCount: Int) {
            // More than 3 means at least 4 app starts.
            val isRatingEnabled = activity.resources.getBoolean(R.bool.ratingEnabled) && appStartCount > 3
            if (isRatingEnabled && DeviceUtils.isActivityAlive(activity)) {
                val ctx = activity.applicationContext
                val prefs = getRatingPrefs(ctx)

                // Both rated flags are checked because openRatingAndSave writes to both the
                // "rating" prefs and the default prefs.
                if (!askLaterShown && !prefs.getBoolean("rated", false) && !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("app_rated", false) &&
                        !prefs.getBoolean("dont_ask", false)) {

                    // A deferred user is asked again only once more than 4,320,000 ms (72 minutes)
                    // have passed since ask_later_ts and the start count is a multiple of 25, e.g.
                    // start 50 qualifies but 51 does not.
                    val askLaterOK = (!prefs.getBoolean("ask_later", false) || (System.currentTimeMillis() - prefs.getLong("ask_later_ts", 0) > 4320000L && appStartCount % 25 == 0))
                    if (askLaterOK && NetworkUtils.isOnline(activity)) {
                        DialogHelper.showInActivity(activity, RatingDialogFragment())
                    }
                }
            }
        }
    }
}
