/*
 * Hosts one settings fragment in the activity's content area. Subclasses pass either a fragment or
 * an XML resource id, and the id is wrapped in ResIdPrefsFragment through its arguments. The
 * fragment is added only on first creation. A preference naming a fragment class opens it in place
 * on the back stack, and Up closes the whole activity.
 */
package app.prefs

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

open class PrefsActivity protected constructor(private val fragment: PreferenceFragmentCompat) : AppCompatActivity(),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Passing the id as an argument keeps it with the fragment's saved state across recreation.
     */
    protected constructor(prefResId: Int) : this(
        ResIdPrefsFragment().apply {
            arguments = Bundle().apply { putInt("prefs_res_id", prefResId) }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the old fragment, so adding here would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment, "pref_frag").commit()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * A preference that names a fragment (android:fragment) opens that settings screen in place;
     * Back returns to this one.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        val name = pref.fragment ?: return false
        // Built by class name through the fragment factory; the preference's extras become its
        // arguments.
        val f = supportFragmentManager.fragmentFactory.instantiate(classLoader, name)
        f.arguments = pref.extras
        // The back stack entry is named after the preference's key.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, f).addToBackStack(pref.key).commit()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up finishes the activity even when sub-screens are on the back stack.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    class ResIdPrefsFragment : BasePrefsFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Without prefs_res_id the screen stays empty.
            arguments?.let { args ->
                if (args.containsKey("prefs_res_id")) {
                    addPreferencesFromResource(args.getInt("prefs_res_id"))
                    updateSummaries(preferenceScreen)
                }
            }
        }

        companion object
    }

    companion object
}
