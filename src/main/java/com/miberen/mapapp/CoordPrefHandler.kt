/*
 * Keeps the default coordinate reference and coordinate format list preferences consistent, and
 * offers an app restart when the custom locale setting changes. bind stores both preferences,
 * registers this object as their change listener and greys out the format when the stored
 * reference is not geographic. Every change then passes through onPreferenceChange into
 * handleChange. handleChange either hands a mismatched pair to the host's updateListPreference and
 * vetoes it, or refreshes the format's enabled state and summary. The PreferenceHost given to bind
 * supplies shared preferences and preference lookup, so bind must run before changes arrive or
 * showMismatchDialog is called.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.dialog.ButtonDialogFragment
import com.jakewharton.processphoenix.ProcessPhoenix

/**
 * Handler for the two core preferences pref_def_coord_ref and pref_def_coord_format.
 */
class CoordPrefHandler constructor(ctx: Context) : Preference.OnPreferenceChangeListener {

    private var coordFormatPref: Preference? = null
    private var coordRefPref: Preference? = null

    private var callbacks: PreferenceHost? = null

    /**
     * Returns true when the new value forms a mismatched pair that goes to the host instead of
     * being stored, and onPreferenceChange turns this into a rejection. False lets the change
     * through.
     */
    private fun handleChange(preference: Preference, value: Any): Boolean {
        val prefs = callbacks?.getSharedPreferences2()
        val pt = ProjTransformer.instance

        when (preference.key) {
            "pref_def_coord_ref" -> if (value is String) {
                val epsgStr = value
                val proj = StorageHelper.epsgToProj(epsgStr)

                // A mismatch is a geographic projection other than 4326, or projection 27700,
                // paired with the mgrs, nztm or utm format. For example, choosing a geographic
                // reference other than 4326 while the stored format is pref_def_coords_utm is
                // vetoed.
                if ((proj != 4326 && pt.isGeographic(proj)) || proj == 27700) {
                    // Falls back to pref_def_coords_latlon when nothing is stored, and that value
                    // never counts as a mismatch.
                    val coordFormatStr = prefs?.getString("pref_def_coord_format", "pref_def_coords_latlon")
                    if ("pref_def_coords_mgrs" == coordFormatStr || "pref_def_coords_nztm" == coordFormatStr || "pref_def_coords_utm" == coordFormatStr) {
                        val lp = preference as ListPreference
                        callbacks?.updateListPreference(lp, epsgStr, "pref_def_coord_format", coordFormatStr)
                        return true
                    }
                }
                // Reached for accepted reference values: the format is disabled and labelled not
                // applicable unless the new projection is geographic.
                coordFormatPref?.apply {
                    var summary: CharSequence? = null
                    if (!pt.isGeographic(proj)) {
                        isEnabled = false
                        summary = appContext.getString(R.string.not_applicable)
                    } else {
                        isEnabled = true
                        val lp = this as ListPreference
                        // Uses the format preference's own current entry, since only the reference
                        // is changing here.
                        summary = lp.entry
                    }
                    this.summary = summary
                }
            }
            "pref_def_coord_format" -> if (value is String) {
                if ("pref_def_coords_mgrs" == value || "pref_def_coords_nztm" == value || "pref_def_coords_utm" == value) {
                    // Checks against the stored reference, defaulting to epsg:4326. When prefs is
                    // null the check is skipped and the format change is accepted.
                    val epsgStr = prefs?.getString("pref_def_coord_ref", "epsg:4326")
                    if (epsgStr != null) {
                        val proj = StorageHelper.epsgToProj(epsgStr)
                        if ((proj != 4326 && pt.isGeographic(proj)) || proj == 27700) {
                            callbacks?.updateListPreference(preference as ListPreference, value, "pref_def_coord_ref", epsgStr)
                            return true
                        }
                    }
                }
            }
        }

        // Other keys and non-String values are accepted unchanged.
        return false
    }

    /**
     * Show the dialog informing the user that changes require to restart the app.
     *
     * @param context the context used to build the dialog.
     */
    private fun showRestartDialog(context: Context) {
        // The restart button relaunches the process through ProcessPhoenix, while the OK button
        // only dismisses the dialog.
        val b = AlertDialog.Builder(context)
        b.setMessage(R.string.restart_required)
        b.setPositiveButton(R.string.restart) { di, i -> restartApp(context, di, i) }
        b.setNegativeButton(android.R.string.ok, null)

        val d = b.create()
        d.show()
    }

    private fun restartApp(context: Context, di: DialogInterface?, i: Int) {
        ProcessPhoenix.triggerRebirth(context)
    }

    /**
     * Only cb_custom_locale triggers the restart dialog; any other key is ignored.
     */
    fun onKeyChanged(ctx: Context, key: String) {
        when (key) {
            "cb_custom_locale" -> showRestartDialog(ctx)
        }
    }

    /**
     * Binds the handler to the preferences.
     *
     * @param coordFormat the coord format pref or null.
     * @param coordRef the coord ref pref or null.
     * @param cb the callback for some functions of the host, e.g. getSharedPreferences.
     */
    fun bind(coordFormat: Preference?, coordRef: Preference?, cb: PreferenceHost) {
        this.coordFormatPref = coordFormat
        this.coordRefPref = coordRef
        // If either preference is missing, the fields are kept but no listener or host is set.
        // Later host lookups then find nothing.
        if (coordFormat == null || coordRef == null) return

        this.coordFormatPref?.onPreferenceChangeListener = this
        this.coordRefPref?.onPreferenceChangeListener = this
        // The host must be stored before the shared preferences are read below.
        callbacks = cb

        // disable the format dependent on the selected ref. system
        val prefs = callbacks?.getSharedPreferences2()
        val epsgStr = prefs?.getString(coordRef.key, null)
        if (epsgStr != null) {
            val proj = StorageHelper.epsgToProj(epsgStr)
            val pt = ProjTransformer.instance

            // Only ever disables the format here; a geographic reference leaves the format's
            // current state untouched.
            if (!pt.isGeographic(proj)) {
                coordFormat.isEnabled = false
                coordFormat.summary = appContext.getString(R.string.not_applicable)
            }
        }
    }

    /**
     * Removes keyToRemove from the group rootPreference, and does nothing if either lookup fails.
     */
    fun removePreferenceFromGroup(
        preferenceFragment: PreferenceFragmentCompat,
        rootPreference: String,
        keyToRemove: String
    ) {
        val child = preferenceFragment.findPreference<Preference>(keyToRemove)
        child?.apply {
            val parentPGroup = preferenceFragment.findPreference<PreferenceGroup>(rootPreference)
            parentPGroup?.removePreference(this)
        }
    }

    /**
     * Shows the display entries of both conflicting values in a ButtonDialogFragment whose
     * positive button is hidden.
     */
    fun showMismatchDialog(pfrg: PreferenceFragmentCompat, listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String) {
        val idx = listPreference.findIndexOfValue(newValue)
        val entries = listPreference.entries
        val otherLP = callbacks?.findPreference2(otherPrefKey) as ListPreference?
        val otherEntries = otherLP?.entries
        val otherIdx = otherLP?.findIndexOfValue(otherVal) ?: -1

        // Skips the dialog silently when the other preference is absent or either value is not
        // found among its list's values.
        if (entries == null || idx < 0 || idx >= entries.size || otherEntries == null || otherIdx < 0 || otherIdx >= otherEntries.size) return

        val msg = pfrg.getString(R.string.incompatible_pref_values, entries[idx], otherEntries[otherIdx])
        val dlg = ButtonDialogFragment()
        val args = Bundle()
        args.putString("msg", msg)
        args.putBoolean("bt.pos.visible", false)
        dlg.arguments = args
        dlg.show(pfrg.parentFragmentManager, "dlg")
    }

    /**
     * Inverts handleChange, so a vetoed pair is not persisted by the preference framework.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        return !handleChange(preference, newValue)
    }

    /**
     * Keeps the application context rather than ctx itself, so the handler holds no reference to
     * the passed context.
     */
    private val appContext = ctx.applicationContext

    interface PreferenceHost {
        fun getSharedPreferences2(): SharedPreferences?
        fun findPreference2(key: CharSequence): Preference?
        fun updateListPreference(pref: ListPreference, value: String, othePrefName: String, otherPrefValue: String?)
    }
}
