/*
 * Defines what every location source must provide: an availability check per usage scenario,
 * starting updates with a profile, stopping, the last known location, an id and a status.
 */
package app.location

import android.content.Context
import android.location.Location

abstract class LocationProvider {

  enum class UsageScenario {
    FollowPosition,
    TrackRecord,
    Navigate
  }

  /**
   * Zero defaults ask for the most frequent updates. LocationManagerProvider passes minTime in
   * milliseconds and minDist in metres.
   */
  class LocationProfile(
    var minTime: Int = 0,
    val minDist : Float = 0.0f,
    var useNetworkOnly: Boolean = false)

  interface LocationUpdateListener {
    /**
     * satLocations defaults to null when a source reports only the fix.
     */
    fun locationUpdate(loc: Location, satLocations: List<Location>? = null)
  }

  private val coordinateSystem: CoordinateSystem = CoordinateSystem.WGS84

  enum class CoordinateSystem {
    WGS84,
    NN
  }

  abstract fun getStatus(): ProviderStatus

  abstract fun getLastKnownLocation(ctx: Context): Location?

  abstract fun isAvailable(ctx: Context, usageScenario: UsageScenario): Boolean

  abstract fun requestLocationUpdates(ctx: Context,
                      locListener: LocationUpdateListener,
                      usageScenario: UsageScenario,
                      profile: LocationProfile = LocationProfile()): Boolean

  abstract fun getProviderId(): String

  abstract fun stop()


  open fun onPause(ctx: Context) {}

}
