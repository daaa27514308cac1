/*
 * Shows the data-protection settings: a personalized-ads switch and the number of stored search
 * entries. onCreatePreferences inflates the screen and may drop the switch when
 * R.bool.personalized_enabled is false. It then caches the switch and fills both summaries. When
 * the switch changes while the fragment is resumed, the new consent state goes to the object that
 * createSyncSettings returns, and the summaries are refreshed. The search count is read on the IO
 * dispatcher and written to its summary back on the main thread, inside the fragment's
 * lifecycleScope.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.SearchRepository
import com.miberen.mapapp.AdConsentState
import com.miberen.mapapp.R
import com.miberen.mapapp.CoordPrefHandler
import com.miberen.mapapp.MapAppSpecificsLoader

class DataProtectionPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null when the switch was removed or is not found; every use goes through ?.
     */
    private var personalizedPref: Preference? = null
    /**
     * Mirrors R.bool.personalized_enabled and gates the ads summary update in setSummary.
     */
    private var personalizedEnabled = true

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.data_protection_prefs)

        personalizedEnabled = resources.getBoolean(R.bool.personalized_enabled)
        // This runs before the lookup below, so the lookup sees the screen as this call leaves it.
        if (false == personalizedEnabled) {
            val coordPrefHandler = CoordPrefHandler(requireContext())
            coordPrefHandler.removePreferenceFromGroup(this, "pkey_dataprotection", "personalized_ads")
        }

        personalizedPref = preferenceManager.findPreference("personalized_ads")

        setSummary(preferenceManager.sharedPreferences)
    }

    /**
     * Updates the summary of the personalized ads preference and the number of stored search entries.
     */
    private fun setSummary(preferences: SharedPreferences?) {
        if (null == preferences) return

        if (personalizedEnabled) {
            // A missing value counts as false, so the non-personalized summary is shown.
            val personalized = preferences.getBoolean("personalized_ads", false)
            personalizedPref?.setSummary(getString(if (personalized) R.string.personalized_summary else R.string.non_personalized_summary))
        }

        // A detached fragment has no context, so the count is skipped. The coroutine is cancelled
        // with the fragment's lifecycle.
        context?.let { ctx ->
            lifecycleScope.launch(Dispatchers.Main) {
                // The database count runs off the main thread.
                val count = withContext(Dispatchers.IO) {
                    SearchRepository.get(ctx).countSearches()
                }

                // The plural form is chosen by count and count is also the format argument, e.g. 1
                // gives the singular text with "1".
                val searchEntriesValue = resources.getQuantityString(R.plurals.entries, count, count)
                findPreference<PreferenceScreen>("ps_cat_dataprotection_search")?.setSummary(getString(R.string.search_count_summary, searchEntriesValue))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == "personalized_ads") {
            requireContext().let { ctx ->
                val adBanner = MapAppSpecificsLoader.getSpecifics(ctx).createSyncSettings(ctx)
                val personalized = sharedPreferences.getBoolean(key, false)
                // A null result from createSyncSettings means no consent state is passed on.
                adBanner?.canShowWithConsent(ctx, if (personalized) AdConsentState.PERSONALIZED else AdConsentState.NON_PERSONALIZED)
            }
            // This also triggers a fresh search count.
            setSummary(sharedPreferences)
        }
    }
}
