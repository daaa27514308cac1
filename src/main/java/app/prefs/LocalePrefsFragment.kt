/*
 * Inflates the locale and theme settings. The custom locale list is removed unless the device is
 * pre-Nougat, and the app theme's parent group is removed on non-tablets. Every non-null changed
 * key is then passed, with the activity, to CoordPrefHandler.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import app.geo.DeviceUtils
import app.geo.ThemeHelper
import com.miberen.mapapp.CoordPrefHandler
import com.miberen.mapapp.R

class LocalePrefsFragment : BasePrefsFragment() {

    /**
     * Set in onCreatePreferences, which comes before onResume registers the listener that uses it.
     */
    private lateinit var prefUtils: CoordPrefHandler

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.locale_prefs)
        updateSummaries(preferenceScreen)

        prefUtils = CoordPrefHandler(requireActivity())

        if (!DeviceUtils.isPreNougat()) {
            val customLocalePref = findPreference<ListPreference>("cb_custom_locale")
            if (null != customLocalePref) {
                preferenceScreen.removePreference(customLocalePref)
            }
        }

        if (!ThemeHelper.isTablet(requireContext())) {
            val prefAppTheme = findPreference<ListPreference>("app_theme")
            prefAppTheme?.let {
                // The whole parent group is dropped, not only the theme list.
                val pg = it.parent
                pg?.let {
                    preferenceScreen.removePreference(pg)
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        // A null key is not forwarded.
        key?.let { prefUtils.onKeyChanged(requireActivity(), it) }
    }
}
