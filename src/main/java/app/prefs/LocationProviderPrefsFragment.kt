/*
 * Builds a settings screen whose lower part depends on the selected location provider type. On
 * creation, and whenever location_provider_typeid changes, the provider-specific sub-screen is
 * removed. A provider is then created for the stored type id and its status is refreshed. The XML
 * resource the status names is inflated, and the status also supplies that sub-screen's summary
 * and icon. An exception anywhere in the rebuild is logged, and the screen stays as far as it got.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceScreen
import app.geo.AppLog
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.R

class LocationProviderPrefsFragment : BasePrefsFragment() {

    private fun reloadLocationProviderPrefs() {
        try {
            val ctx = requireContext()
            val sharedPrefs = preferenceManager.sharedPreferences

            // Removing first keeps repeated reloads from stacking several sub-screens with the
            // same key.
            val lpSettingsPrefs = findPreference<PreferenceScreen>("ps_loc_provider_settings")
            if (null != lpSettingsPrefs) {
                preferenceScreen.removePreference(lpSettingsPrefs)
            }

            // Falls back to ALocationProviderALM when the preference or the preferences object is
            // missing.
            val selectedLPTypeId = sharedPrefs?.getString("location_provider_typeid", "ALocationProviderALM") ?: "ALocationProviderALM"

            val helper = MapAppSpecificsLoader.getSpecifics(ctx).helper
            // A null provider or status leaves the screen without a provider sub-screen.
            val lp = helper.createProvider(ctx, selectedLPTypeId)
            val status = lp?.getStatus()

            status?.let {
                // Refreshed before the code, description and availability are read from it.
                it.refresh(ctx)
                val prefsResId = status.getStatusCode()
                // A code of -1 means the provider adds no settings.
                if (-1 != prefsResId) {
                    addPreferencesFromResource(prefsResId)

                    // Looked up again because the inflation above created a new instance.
                    val lpSettingsPrefs = findPreference<PreferenceScreen>("ps_loc_provider_settings")
                    // update summary
                    val description = status.getDescription(ctx)
                    if (null != description && null != lpSettingsPrefs) {
                        lpSettingsPrefs.summary = description
                    }

                    // update location provider specific icon
                    val resId = status.getAvailability(ctx)
                    // An id of -1 keeps the icon from the XML.
                    if (-1 != resId && null != lpSettingsPrefs) {
                        lpSettingsPrefs.icon = ContextCompat.getDrawable(ctx, resId)
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.location_provider_prefs)

        reloadLocationProviderPrefs()

        // Runs after the reload, so list preferences from the provider resource also get their
        // summaries.
        updateSummaries(preferenceScreen)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        when (key) {
            "location_provider_typeid" -> {
                reloadLocationProviderPrefs()
            }
        }
    }
}
