package app.geo

import android.content.res.AssetManager
import java.util.Locale

object AssetHelper {
    /**
     * @param aMan asset manager to use
     * @param assetName the full qualified resource name as used to open an [InputStream].
     * @return 'true' if the asset of the given name can be opened and therefore exist,
     * 'false' otherwise.
     */
    fun assetExists(aMan: AssetManager, assetName: String): Boolean {
        // Any exception while opening counts as missing, not only a missing file.
        return try {
            aMan.open(assetName).close()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Generates a localized version for the given 'baseName'. Both parameters represent
     * 2 parts the asset name is constructed with: 'baseName_<i>language</i>suffix', where the
     * language is the current device's language.
     *
     * @param baseName the first part, can't be empty
     * @param suffix the last part, only appended if it is not blank.
     * @return the localized name.
     */
    fun localizedAssetName(baseName: String, suffix: String): String {
        // Example: baseName "help", language "de" and suffix ".html" give "help_de.html".
        val sb = StringBuilder("${baseName}_${Locale.getDefault().language}")
        // A blank suffix is dropped, giving "help_de".
        if (!suffix.isBlank()) {
            sb.append(suffix)
        }

        return sb.toString()
    }
}
