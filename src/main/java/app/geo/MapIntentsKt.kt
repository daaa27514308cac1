package app.geo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.track.Waypoint
import java.math.BigDecimal

/**
 * Opens the waypoint's location in a map app via a geo: intent.
 */
fun Waypoint.openInMapApp(ctx: Context) {
    try {
        val geoLoc = location
        // BigDecimal.toPlainString always uses '.' and never an exponent, so the "lat,lon" text does not depend on the locale.
        val latlong = BigDecimal.valueOf(geoLoc.latitude).toPlainString() + "," +
            BigDecimal.valueOf(geoLoc.longitude).toPlainString()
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
        val latlong = BigDecimal.valueOf(geoLoc.latitude).toPlainString() + "," +
            BigDecimal.valueOf(geoLoc.longitude).toPlainString()
        // This scheme opens only in apps that register it; otherwise the catch below applies.
        val gmapsUri = "google.navigation:q=$latlong"
        val gmapsNavIntent = Intent(Intent.ACTION_VIEW, Uri.parse(gmapsUri))
        ctx.startActivity(gmapsNavIntent)
    } catch (e: Exception) {
        logError(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
