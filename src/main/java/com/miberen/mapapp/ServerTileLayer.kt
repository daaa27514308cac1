/*
 * Builds a BillingFeatureManager subclass whose companion, a LazyValue, creates it from an
 * Application through the private constructor. The constructor passes a decoded string, the two
 * SkuInfo entries and a map giving each entry 2345.
 */
package com.miberen.mapapp

import android.app.Application
import app.geo.AppLog

class ServerTileLayer private constructor(application: Application) :
    BillingFeatureManager(
        application,
        readSecret(),
        0,
        0,
        2345,
        buildPortMap(),
        servers
    ) {

    companion object : LazyValue<ServerTileLayer, Application>({ ServerTileLayer(it) }) {

        private val servers = listOf(
            SkuInfo(xorDecrypt("DRQBHgMzD0QV", "null"), monthly = true),
            SkuInfo(xorDecrypt("DRQBHgMzAQEK", "null"), false, true)
        )

        // Any exception while decoding is logged and yields an empty string, which is passed on as
        // is.
        private fun readSecret(): String {
            return try {
                xorDecrypt("IzwlLDwGLzsuCR4dBh4FKUwbXjctPzAqLzQjLTQ9VjQhJzwuLRInLTQ9KzQBAEUPAhYrOhQOLwwDK1oKOiMJNkMjOztaWxsZBkwfLDQYJQA0WRwLND0FAw04DzAEGzM/LDMPWxRYGEc8BRAuNxQ2CiAVGTBVH0wHBUQfKyE5HRo/NkM7IUYbCh0mKwNeBTwEPEEIBD4UAxI5LCIIPwY5C0AlWRwGIyMnJTE0CTFVRRNVNh8PKBZdPUc5OkwCAhoFDE1YITNbNiQdHwFDHR8eV1oAAx89RURUXCQaIy85JkUFIj1fXyJZJEcVBgQ0IT5fARQhCEdbQRsNWzg/FEU1XR0gD0A2LUcKLzYbJR9UCD0ZOy0qAkABJSUEJj47XR8BWAQkC0VYBw1ZPUMGN0A9XUcpKCIcWUQPOxQIQRxeWyUqDDwKWwApAAMOHR8nODwINDsKPgYtIhsANDYFWF42ATIhWDkvC00bWBsaXSYnOEE7RTQoHz0dODJaPAxVNgwIPgIlKjQ9Lzc=",
                    "null")
            } catch (ex: Exception) {
                AppLog.e(ex)
                ""
            }
        }

        // Gives every entry of servers the same value, 2345, matching the constant passed beside
        // it.
        private fun buildPortMap(): HashMap<SkuInfo, Int> {
            val result = HashMap<SkuInfo, Int>()
            for (server in servers) {
                result[server] = 2345
            }
            return result
        }
    }
}
