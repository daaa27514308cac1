/*
 * Shows a recovery layout, waits, removes two stored preference keys, then starts the app's
 * configured start activity with "recovery_mode" set to true and finishes itself. The whole
 * sequence runs in lifecycleScope, so it is cancelled if the activity is destroyed before it
 * completes.
 */
package com.miberen.mapapp.util

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.R

/**
 * An activity that clears global app state that might break the app (e.g. preferences)
 * and then restarts the app in recovery mode.
 */
class RecoveryStartActivity : AppCompatActivity() {

    private fun clearSavedPreferences() {
        with(PreferenceManager.getDefaultSharedPreferences(this).edit()) {
            remove("map.layer.id")
            remove("map.tiledoverlays.ids")
            apply()
        }
    }

    /**
     * The preference edit runs on the IO dispatcher, and the next activity starts only after it
     * returns, so the start activity never sees the removed keys.
     */
    private fun startAppInRecoveryMode(delayMillis: Long = 1500L) {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(delayMillis)

            withContext(Dispatchers.IO) {
                clearSavedPreferences()
            }

            val specifics = MapAppSpecificsLoader.getSpecifics(this@RecoveryStartActivity)
            val intent = Intent(this@RecoveryStartActivity, specifics.startActivityClass).apply {
                putExtra("recovery_mode", true)
            }
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery_start)
        startAppInRecoveryMode()
    }
}
