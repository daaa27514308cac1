/*
 * Maps a provider id to a new provider. Only the LocationManager id is known here, and any other
 * id gives null.
 */
package app.location

import android.content.Context

open class ProviderFactory {

  private val providerIds = arrayOf(LocationManagerProvider.id)

  open fun createProvider(ctx: Context, locationProviderTypeId: String): LocationProvider? {
    if(locationProviderTypeId == LocationManagerProvider.id) {
      return LocationManagerProvider(ctx)
    }

    return null
  }
}
