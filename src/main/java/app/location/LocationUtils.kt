/*
 * Finds the freshest last-known fix across all enabled system location providers, without creating
 * a provider object.
 */
package app.location

import android.content.Context
import android.location.Location
import android.location.LocationManager

object LocationUtils {
  fun getLastKnownLocation(ctx: Context): Location? {
                      val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                      val providerNames = locationManager.getProviders(true)
  var bestNetLocation: Location? = null
  var minAge = Long.MAX_VALUE

  val curMillis = System.currentTimeMillis()

  // The strict < keeps the earlier provider when ages are equal. The result stays null if no
  // provider has a fix.
  for (pp in providerNames) {
    val loc = locationManager.getLastKnownLocation(pp)
    if (loc != null) {
      val time = loc.time

      /**
       * prefer most recent location
       */
      val age = curMillis - time
      if (age < minAge) {
        bestNetLocation = loc
        minAge = age
      }
    }
  }

  return bestNetLocation
}
}
