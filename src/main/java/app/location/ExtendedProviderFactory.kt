/*
 * Adds the Bluetooth receiver id to the ids the base factory handles; every other id goes to the
 * base.
 */
package app.location

import android.content.Context

class ExtendedProviderFactory: ProviderFactory() {

  private val extendedProviderIds = arrayOf( LocationManagerProvider.id,
          BluetoothGpsMouseProvider.id)

  override fun createProvider(ctx: Context, locationProviderTypeId: String): LocationProvider? {

    if(locationProviderTypeId == BluetoothGpsMouseProvider.id) {
      // Built without a raw-data listener, so only parsed locations are delivered.
      return BluetoothGpsMouseProvider(ctx)
    }
    else {
      return super.createProvider(ctx, locationProviderTypeId)
    }
  }
}
