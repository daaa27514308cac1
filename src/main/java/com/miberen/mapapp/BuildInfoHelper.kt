/*
 * Builds a plain-text report of build settings and shows it in a message dialog. It reads every
 * boolean field declared on MapProvider by reflection, names the target market from
 * BuildFlavorHolder.provider, then asks a tile-source feature provider about each FEATURE_ int
 * constant of FeatureManager.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialog.MessageDialog
import app.geo.AppLog
import app.geo.DialogHelper

object BuildInfoHelper {

    fun showBuildInfo(activity: AppCompatActivity) {
        val dlg = MessageDialog()

        val sb = StringBuilder()
        sb.append("ReleaseConstants:\n")

        for (f in MapProvider::class.java.declaredFields) {
            try {
                val typeName = f.type.name
                // Only fields of primitive boolean type are printed; a boxed Boolean has the type
                // name "java.lang.Boolean" and is skipped.
                if ("boolean" == typeName) {
                    sb.append(f.name).append(":\t").append(f.getBoolean(null))
                    sb.append("\n")
                }
            } catch (e: IllegalAccessException) {
                AppLog.logError(e)
            }
        }
        sb.append("Target Market: ")
        // Any provider other than AMAZON or GOOGLE appends nothing, so the line ends right after
        // the label.
        when (BuildFlavorHolder.provider) {
            Flavor.AMAZON -> sb.append("AMAZON")
            Flavor.GOOGLE -> sb.append("Google")
            else -> {}
        }
        sb.append("\n\n")
        sb.append("FeatureManager:\n")

        val mapSpecifics = MapAppSpecificsLoader.getSpecifics(activity)
        val featureProvider = mapSpecifics.createTileSource(activity.application)
        for (f in FeatureManager::class.java.declaredFields) {
            try {
                f.type
                val name = f.name
                if (name.startsWith("FEATURE_")) {
                    // The int value of each FEATURE_ field is passed as the flag, and the result
                    // prints as true or false.
                    sb.append(name).append(": ").append(featureProvider.hasFeatureFlag(activity, f.getInt(null))).appendLine()
                }

            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
        sb.append("\n")

        val args = Bundle()
        // The finished report goes into the dialog's arguments under the key "msg".
        args.putString("msg", sb.toString())
        dlg.arguments = args
        DialogHelper.showInActivity(activity, dlg)
    }
}
