package app.geo

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.miberen.mapapp.R

/**
 * ThemeHelper object to gather theming related helpers.
 */
object ThemeHelper {

    /**
     * If it is running on a tablet.
     *
     * @param ctx Context is needed
     * @return 'true' if it is running on a tablet.
     */
    fun isTablet(ctx: Context): Boolean {
        return ctx.resources.getBoolean(R.bool.is_tablet)
    }

    /**
     * If the current UI mode is night mode.
     *
     * @param ctx Context is needed
     * @return 'true' if the current UI mode is night mode.
     */
    fun isNightMode(ctx: Context): Boolean {
        // uiMode packs type and night bits together. The mask isolates the night bits, so
        // UI_MODE_NIGHT_UNDEFINED counts as not night.
        return ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Apply the preference app-theme on [AppCompatDelegate] level.
     *
     * @param prefs SharedPreferences instance needed to get the theme settings.
     */
    fun applyThemePreference(prefs: SharedPreferences) {
        // A missing key or a stored null both fall back to "follow_system".
        val pref = prefs.getString("app_theme", "follow_system") ?: "follow_system"
        // Any value other than "day" or "night", including unknown strings, follows the system
        // setting.
        when (pref) {
            "day" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "night" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
