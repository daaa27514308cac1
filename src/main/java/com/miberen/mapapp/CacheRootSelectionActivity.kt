/*
 * Shows a CacheRootSelectionDialogFragment, with show_no_automatic set, as this screen's content.
 * When a folder is picked, its absolute path is saved as sdcard.cache.root along with the
 * cache_selected_from_list flag. This activity then closes and MapAppStartActivity2 starts.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import app.dialog.CacheRootSelectionDialogFragment

import java.io.File

class CacheRootSelectionActivity : AppCompatActivity(), CacheRootSelectionDialogFragment.FolderSelectListener {
    override fun folderSelected(cacheRoot: File) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = prefs.edit()
        edit.putString("sdcard.cache.root", cacheRoot.absolutePath)
        edit.putBoolean("cache_selected_from_list", true)
        // apply writes to disk in the background, but the in-memory preferences hold the new
        // values at once, so the started activity can read them.
        edit.apply()
        finish()
        val intent = Intent(this, MapAppStartActivity2::class.java)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_fragment_container)
        // The fragment manager restores the dialog on recreation, so it is added only the first
        // time.
        if (savedInstanceState == null) {
            val f = CacheRootSelectionDialogFragment()
            val args = Bundle()
            args.putBoolean("show_no_automatic", true)
            f.arguments = args
            val fm = supportFragmentManager
            fm.beginTransaction().add(R.id.content, f, "dialog").commit()
        }
    }

}
