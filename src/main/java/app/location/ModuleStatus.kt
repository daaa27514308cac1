/*
 * Reports the Bluetooth receiver's status. refresh stores the helper's current state, and
 * availability and description read that stored state, so refresh must run first to get current
 * values.
 */
package app.location

import android.content.Context
import gps.bluetooth.BluetoothGpsHelper
import gps.bluetooth.BluetoothResources
import gps.bluetooth.BluetoothStatusCodes

class ModuleStatus: ProviderStatus() {
	private val helper = BluetoothGpsHelper()
	/**
	 * Starts as Ready, so before the first refresh the receiver is reported as ready.
	 */
	private var state = BluetoothGpsHelper.State.Ready
	private val statusCode = BluetoothResources.statusCode


  override fun getStatusCode(): Int {
    return statusCode;
	}

  override fun refresh(ctx: Context) {
    state = helper.getState(ctx)
  }

  override fun getAvailability(ctx: Context): Int {
    if (state != BluetoothGpsHelper.State.Ready) {
      return BluetoothStatusCodes.notReady
    }

    // -1 matches the base class default for the ready case.
    return -1
  }

  override fun getDescription(ctx: Context): String? {
		val s: String?

		if(state != BluetoothGpsHelper.State.Ready) {
			s = helper.getStateText(ctx, state)
		}
		else {
			s = helper.getConfiguredDeviceName(ctx.getApplicationContext())
		}
    return s

  }
}
