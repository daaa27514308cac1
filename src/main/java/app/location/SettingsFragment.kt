/*
 * Builds the location settings screen from an XML resource and fills each summary from its stored
 * value.
 */
package app.location

import android.os.Bundle

class SettingsFragment : app.prefs.BasePrefsFragment() {

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    addPreferencesFromResource(LocationResources.settingsXml)

    val screen = preferenceScreen

    // update summaries using their current values
    updateSummaries(screen)
  }

}
