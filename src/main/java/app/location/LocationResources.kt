package app.location

import com.miberen.mapapp.R

/**
 * The settings screens of the phone's own location provider.
 */
object LocationResources {
    val settingsXml = R.xml.loc_provider_alm_prefs
    val constantStatusCode = R.xml.loc_provider_alm_prefs
}
