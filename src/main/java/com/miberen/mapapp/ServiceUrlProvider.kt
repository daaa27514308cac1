/*
 * Builds service URLs from a fixed table of encoded templates, chosen partly by the tcVersion
 * given to the constructor. The template map and the version prefix are set once at construction.
 * getUrlTemplate checks the id, passes the prefix (for low ids) and the template through a
 * character rotation, and joins the results.
 */
package com.miberen.mapapp

import androidx.annotation.VisibleForTesting

import java.util.HashMap

/**
 * Lookup table of encoded URLs, decoded on request.
 *
 * @param tcVersion the TC version
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
class ServiceUrlProvider(tcVersion: Int) {

    companion object {}

    private val prefixBase = "9EEADi^^"
    private val prefixFull = "${prefixBase}E4a]2E=@8:D]4@>^"
    /**
     * Only version 3 exactly picks prefixFull; every other value, including versions above 3, gets
     * the second prefix.
     */
    private val versionPrefix = if (tcVersion == 3) {
        prefixFull
    } else {
        "${prefixBase}E4]2E=@8:D]4@>igccb^2E=@8:D0H63^"
    }
    private val suffix = "C@FE6D]2E=@8:D]4@>^"

    private val templates = HashMap<Int, String>().apply {
        put(0, ";D@?^v6Ew6:89E")
        put(1, ";D@?^v6Ep=EDu@C!@:?ED")
        put(2, "2A:^%C24<&A=@25]24E:@?")
        put(3, "2A:^p55(2JA@:?E]24E:@?")
        put(4, "")
        put(5, ";D@?^8ED")
        // For versions 3 and above these calls replace the entries for ids 0, 1 and 5, so the map
        // keeps twelve keys, 0 to 11, either way.
        if (tcVersion >= 3) {
            put(0, "DCE>^86Ew6:89E")
            put(1, "DCE>^86Ep=EDu@C!@:?ED")
            put(5, "=5D^8ED")
        }
        put(6, "2E=_8`D")
        put(7, "${prefixBase}C@FE6D]2E=@8:D]4@>^C@FE6n")
        put(8, "${prefixFull}=49<^4964<{2J6Cn")
        put(9, "${prefixBase}C@FE6D]2E=@8:D]4@>^852=H>ED^86E(2CA65%:=6")
        put(10, "${prefixFull}:?5:46D^E:=6D6CG6CD];D@?")
        put(11, "${prefixFull}:?5:46D^:?56I024E:G60@?=J];D@?")
    }

    /**
     * Rotates printable ASCII characters by 47 positions.
     */
    private fun shiftChars(s: String): CharArray {
        val len = s.length
        val ret = CharArray(len)

        for (i in 0 until len) {
            val c = s[i].code
            // Only codes 33 to 126 are rotated; spaces, control and non-ASCII characters are
            // copied unchanged.
            if (c in 33 until 127) {
                val x = c - 47
                // Wrapping keeps results within 33 to 126: code 40 gives -7, which is below 33, so
                // it becomes 87; code 100 gives 53 with no wrap.
                ret[i] = (if (x < 33) x + 94 else x).toChar()
            } else {
                ret[i] = c.toChar()
            }
        }
        return ret
    }

    /**
     * Returns the decoded URL for the given id. Ids up to 5 get the version prefix.
     *
     * @throws IllegalStateException if the id is out of range
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun getUrlTemplate(id: Int): String {
        // The check relies on keys running without gaps from 0, so a size of 12 admits ids 0 to
        // 11.
        if (id < 0 || id >= templates.size) {
            throw IllegalStateException("Invalid atl url")
        }
        val sb = StringBuilder()
        val template = templates[id]
        if (template != null) {
            when {
                id <= 5 -> {
                    sb.append(shiftChars(versionPrefix))
                    sb.append(shiftChars(template))
                }
                else -> sb.append(shiftChars(template))
            }
        }
        return sb.toString()
    }
}
