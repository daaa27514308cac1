package app.geo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.track.Waypoint
import java.math.BigDecimal

/**
 * Formats a position as "lat,lon" text for geo: and similar URIs.
 * BigDecimal.toPlainString always uses '.' and never an exponent, so the text does not depend on the locale.
 */
fun plainLatLon(lat: Double, lon: Double): String =
    BigDecimal.valueOf(lat).toPlainString() + "," + BigDecimal.valueOf(lon).toPlainString()

/**
 * Opens the waypoint's location in a map app via a geo: intent.
 */
fun Waypoint.openInMapApp(ctx: Context) {
    try {
        val geoLoc = location
        val latlong = plainLatLon(geoLoc.latitude, geoLoc.longitude)
        val geoUri = "geo:$latlong"
        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri))
        // With no app to handle the URI, startActivity throws ActivityNotFoundException, which is
        // caught, logged and shown as a toast.
        ctx.startActivity(mapIntent)
    } catch (e: Exception) {
        logError(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Call Google Maps's navigation starter with the current waypoint.
 *
 * @receiver the waypoint as the destination for the navigation
 * @param ctx a context
 */
fun Waypoint.navigateTo(ctx: Context) {
    try {
        val geoLoc = location
        val latlong = plainLatLon(geoLoc.latitude, geoLoc.longitude)
        // This scheme opens only in apps that register it; otherwise the catch below applies.
        val gmapsUri = "google.navigation:q=$latlong"
        val gmapsNavIntent = Intent(Intent.ACTION_VIEW, Uri.parse(gmapsUri))
        ctx.startActivity(gmapsNavIntent)
    } catch (e: Exception) {
        logError(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
