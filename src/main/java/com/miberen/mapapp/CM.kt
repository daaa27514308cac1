/*
 * Looks up translated strings in the resource bundle com.miberen.mapapp.CM, loaded once on first
 * use. translate returns an empty string for a null key, and returns the key itself when the
 * bundle failed to load or lacks that key.
 */
package com.miberen.mapapp

import app.geo.AppLog
import java.util.MissingResourceException
import java.util.ResourceBundle

object CM {

    private var bundle: ResourceBundle? = null

    init {
        try {
            bundle = ResourceBundle.getBundle("com.miberen.mapapp.CM")
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        }
    }

    fun translate(key: String?): String {
        if (key == null) {
            return ""
        }
        return try {
            bundle?.getString(key) ?: key
        } catch (e: MissingResourceException) {
            key // fallback
        }
    }


}
