package app.geo

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import org.json.JSONArray

/**
 * Preferences helper methods.
 */
object PrefsHelper {
    /**
     * Only bits 0..15 are read back, so flags of 16 or more are dropped on load.
     */
    private fun intToSet(intBits: Int): HashSet<Int> {
        val set = HashSet<Int>()

        for (i in 0 until 16) {
            if ((intBits and (1 shl i)) > 0) set.add(i)
        }

        return set
    }

    private fun setToInt(intSet: HashSet<Int>): Int {
        var i = 0
        for (flag in intSet) {
            // Kotlin shl uses only the low five bits of the count, so flag 32 sets the same bit as
            // flag 0. Example: {0, 3} gives 9.
            i = i or (1 shl (flag))
        }
        return i
    }

    /**
     * A missing key gives an empty list; a value that is not a JSON array of numbers throws
     * JSONException.
     */
    fun getLongList(prefs: SharedPreferences, pKey: String): List<Long> {
        val ret = mutableListOf<Long>()
        val s = prefs.getString(pKey, null)
        if (s != null) {
            val ids = JSONArray(s)
            val l = ids.length()
            for (idx in 0 until l) {
                ret.add(ids.getLong(idx))
            }
        }
        return ret
    }

    fun getIntSet(prefs: SharedPreferences, pKey: String): HashSet<Int> {
        return intToSet(prefs.getInt(pKey, 0))
    }

    fun putLongList(editor: SharedPreferences.Editor, pKey: String, longList: List<Long>) {
        val ids = JSONArray()
        for (id in longList) {
            ids.put(id)
        }
        editor.putString(pKey, ids.toString())
    }

    fun putIntSet(editor: SharedPreferences.Editor, pKey: String, intSet: HashSet<Int>) {
        editor.putInt(pKey, setToInt(intSet))
    }

    /**
     * Call this in you app to set the default values. You might have to do this in an initial
     * activity.
     *
     * @param ctx The context.
     * @param resId The resource id of the XML resource.
     * @param readAgain Force reading again even if a flag has already been set.
     */
    fun initDefaults(ctx: Context, resId: Int, readAgain: Boolean) {
        // The read flag lives in a separate preferences file named after the resource id.
        val prefs = ctx.getSharedPreferences(resId.toString(), Context.MODE_PRIVATE)
        val prefsRead = prefs.getBoolean("_has_set_default_values", false)
        val shouldRead = readAgain || !prefsRead

        PreferenceManager.setDefaultValues(ctx, resId, shouldRead)

        if (shouldRead) {
            // apply() writes asynchronously, so the flag may not yet be on disk if the process
            // dies right away.
            prefs.edit().putBoolean("_has_set_default_values", true).apply()
        }
    }
}
