/*
 * Builds the settings screen from the preferences XML and prunes it at load time: the tablet group
 * always, restore-defaults when the app is not licensed, app-rate once rated, and data protection
 * where unavailable. A CoordPrefHandler created in onCreatePreferences removes groups, shows
 * mismatch dialogs and binds the coordinate format and reference preferences, with this fragment
 * as its host. Clicks and changes that need the activity cast it to V11OptionsActivity to show the
 * cache root chooser or the restart dialog.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import app.prefs.BasePrefsFragment

class V11OptionsFragment : BasePrefsFragment(), CoordPrefHandler.PreferenceHost {

    /**
     * Set in onCreatePreferences before bind registers this fragment as the handler's host.
     */
    private lateinit var prefUtils: CoordPrefHandler

    /**
     * Decided by a boolean resource, so the result can vary by resource qualifier.
     */
    private fun isDataProtectionAvailable(ctx: Context): Boolean {
        return resources.getBoolean(R.bool.data_protection_available)
    }

    override fun updateListPreference(listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String?) {
        // A null otherVal returns before any dialog is shown.
        prefUtils.showMismatchDialog(this, listPreference, newValue, otherPrefKey, otherVal ?: return)
    }

    /**
     * Gives the handler access to the fragment's preference lookup.
     */
    override fun findPreference2(key: CharSequence): Preference? {
        return super.findPreference(key)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
        val prefScreen = preferenceScreen
        updateSummaries(prefScreen)

        val ctx = requireContext()
        prefUtils = CoordPrefHandler(ctx)

        /** The tablet preferences are removed */
        val hasTwoPane = resources.getBoolean(R.bool.two_pane)
        // The tablet group is removed on every device.
        prefUtils.removePreferenceFromGroup(this, "pref_screen_root", "prefs_tablet")

        /** The restore-defaults only needed for licensed app here */
        val act = activity
        if (act != null) {
            val app = act.application
            // Removal goes through pref_screen_root and then pref_cat_app. If either group is
            // missing, the preference stays.
            if (!AppUtils.isLicensed(app)) {
                findPreference<Preference>("prefs_restore")?.also { restoreDefaultsPref ->
                    val rootGroup: PreferenceScreen? = findPreference<Preference>("pref_screen_root") as PreferenceScreen?
                    rootGroup?.also { prefGroup ->
                        val prefCat: PreferenceCategory? = prefGroup.findPreference<Preference>("pref_cat_app") as PreferenceCategory?
                        prefCat?.removePreference(restoreDefaultsPref)
                    }
                }
            }
        }

        /** The App-Rate pref is removed if the app was rated */
        val rated = getSharedPreferences2()?.getBoolean("app_rated", false) ?: true
        // With no shared preferences, rated defaults to true, so the app-rate entry is hidden.
        if (rated) {
            findPreference<Preference>("prefscreen_app_rate")?.also { appRatePref ->
                val rootGroup: PreferenceScreen? = findPreference<Preference>("pref_screen_root") as PreferenceScreen?
                rootGroup?.also { prefGroup ->
                    val prefCat: PreferenceCategory? = prefGroup.findPreference<Preference>("pref_cat_app") as PreferenceCategory?
                    prefCat?.removePreference(appRatePref)
                }
            }
        }

        /** The Data Protection pref is removed if it is not available */
        if (!isDataProtectionAvailable(ctx)) {
            prefUtils.removePreferenceFromGroup(this, "pref_screen_root", "pkey_dataprotection")
        }

        /** On click on this preference a directory chooser should be shown to select the cache root */
        findPreference<Preference>("tileCacheRoot")?.also { tileCacheRootPref: Preference ->
            tileCacheRootPref.summary = AppUtils.getCacheRootDir(ctx).absolutePath
            // The summary shows the cache path read once at load. Returning true marks the click
            // as handled.
            tileCacheRootPref.setOnPreferenceClickListener {
                (activity as V11OptionsActivity).showCacheRootChooser()
                true
            }
        }

        /** The coordinate format preference is linked to the reference list. */
        val prefDefCoordFormat = findPreference<Preference>("pref_def_coord_format")
        val prefDefCoordRef = findPreference<Preference>("pref_def_coord_ref")
        // The two preferences are linked only when both exist in the XML.
        if (prefDefCoordFormat != null && prefDefCoordRef != null) {
            prefUtils.bind(prefDefCoordFormat, prefDefCoordRef, this)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        // Only the custom-locale key asks the activity for a restart dialog. All other keys get
        // just the base handling.
        if (key == "cb_custom_locale") {
            (activity as V11OptionsActivity).showRestartDialog()
        }
    }

    /**
     * May be null, which the app-rate check treats as already rated.
     */
    override fun getSharedPreferences2() = preferenceScreen.sharedPreferences
}
