/*
 * Answers connectivity questions about the device's active network through ConnectivityManager,
 * which is fetched from the given Context on each call; no state is kept between calls.
 */
package app.geo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

internal object NetworkUtils {

    fun isOnline(ctx: Context): Boolean {
        val cm =
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23, the active network's capabilities decide. Missing capabilities yield false,
        // and any of the five listed transports counts as online without checking for validated
        // internet access. Older versions use NetworkInfo.isConnected instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities: NetworkCapabilities =
                cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)
        } else {
            val networkInfo = cm.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }
    }

    fun isMeteredNetwork(ctx: Context): Boolean {
        val cm =
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.isActiveNetworkMetered
    }

    fun isWifiConnected(ctx: Context): Boolean {
        val cm =
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // Relies on the NetworkInfo type, so only an active network typed as Wi-Fi counts.
        return networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI;
    }

}
