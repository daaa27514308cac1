/*
 * String helpers for joining values, parsing HTML into Spanned text, and reading resource strings
 * with suffixes appended.
 */
package com.miberen.mapapp

import android.content.Context
import android.text.Spanned
import androidx.core.text.HtmlCompat

object StringUtils {

    fun join(vararg parts: Any): String {
        val sb = StringBuilder()
        for (s in parts) {
            // Strings are appended as they are and other values through toString, so join("a", 1)
            // gives "a1".
            sb.append(if (s is String) s else s.toString())
        }
        return sb.toString()
    }

    fun toSpanned(msg: String): Spanned = HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY)

    fun getStringWithSuffix(ctx: Context?, id: Int, vararg suffix: String): String {
        // A null context gives an empty string before any resource lookup.
        if (ctx == null) return ""

        val sb = StringBuilder(getStringSafe(ctx, id))
        for (v in suffix) {
            sb.append(v)
        }

        return sb.toString()
    }

    fun concat(msg: String, vararg suffix: String): String {
        val sb = StringBuilder(msg)
        for (v in suffix) {
            sb.append(v)
        }
        return sb.toString()
    }

    fun getStringSafe(ctx: Context?, id: Int): String {
        // Returns a fixed error text instead of throwing when no application context is available.
        return if (ctx == null || ctx.applicationContext == null)
            "err: frs!"
        else
            ctx.applicationContext.resources.getString(id)
    }
}
