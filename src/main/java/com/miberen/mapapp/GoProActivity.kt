/*
 * Opens the store listing of the paid app and closes itself, using an Amazon store web URL for the
 * AMAZON flavor and a market URI otherwise; any failure is logged and shown as a toast.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.geo.AppLog
import app.geo.getErrorMessage

class GoProActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val builder = when (BuildFlavorHolder.provider) {
                Flavor.AMAZON ->
                    StringBuilder("https://www.amazon.com/gp/mas/dl/android?p=")

                else ->
                    StringBuilder("market://details?id=")
            }

            val pkgName = applicationContext.packageName
            // Cuts the package name at the first ".free", e.g. "a.b.free.x" becomes "a.b"; without
            // a match the name is used whole.
            val lastIndex = pkgName.indexOf(".free")
            val goProPackage = if (lastIndex != -1) pkgName.substring(0, lastIndex) else pkgName

            builder.append(goProPackage)
            val goproMarketUrl = Uri.parse(builder.toString())
            startActivity(Intent(Intent.ACTION_VIEW, goproMarketUrl))
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
            Toast.makeText(this, e.getErrorMessage(this), Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}
