/*
 * Opens an email composer whose subject joins a string resource with the app's version name and
 * code, then closes itself whether or not the launch worked. Any exception is shown as a short
 * toast and logged.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.geo.AppLog

class ContactActivity : Activity() {

    /**
     * Produces "name (code)", for example "2.1 (21)" for version name 2.1 and code 21.
     */
    private fun buildVersionInfo(): String = "${StorageHelper.getVersionName(this)} (${StorageHelper.getVersionCode(this)})"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            val subject = "${getString(R.string.contact_subject)} ${buildVersionInfo()}"
            intent.setData(Uri.parse("mailto:contact@vendor.example?subject=$subject"))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
            AppLog.logError(e)
        } finally {
            finish()
        }

    }
}
