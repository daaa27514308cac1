package gps.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.location.BluetoothUuids
import com.miberen.mapapp.R

/**
 * Helper class for BT GPS stuff.
 */
class BluetoothGpsHelper {

    /**
     * States the BT hardware can have.
     */
    enum class State {
        BluetoothNotAvailable, BluetoothDisabled, NotConfigured, NotPaired, PermissionsNotGranted, Ready
    }

    /**
     * @return The name of the configured BT GPS device.
     */
    fun getConfiguredDeviceName(ctx: Context): String? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)
        // Null when no device name has been stored under this key.
        return prefs.getString("bt_gps_mouse_name", null)
    }

    /**
     * Return the current state of the BT GPS receiver device.
     */
    fun getState(ctx: Context): State {
        // defaultAdapter should never be null, but you never know ...
        val btAdapter = BluetoothAdapter.getDefaultAdapter() ?: return State.BluetoothNotAvailable
        // Checks run in this order: no adapter, Bluetooth off, missing permission, then the
        // configured-device lookup.
        if (!btAdapter.isEnabled) {
            return State.BluetoothDisabled
        }

        // This must precede the bonded-device lookup, which needs BLUETOOTH_CONNECT from API 31
        // on.
        if (!hasBluetoothPermission(ctx)) return State.PermissionsNotGranted

        // A configured name with no matching bonded device also yields NotConfigured, not
        // NotPaired.
        if (!hasPairedConfiguredDevice(ctx)) {
            return State.NotConfigured
        }

        return State.Ready
    }

    /**
     * Returns the text for the according state.
     *
     * @param ctx The context
     * @param state The BT state.
     * @param positive Selects which of the two text variants of the state is returned.
     */
    fun getStateText(ctx: Context, state: State, positive: Boolean = false): String {
        // Ready has one text, so positive is ignored for it.
        return when (state) {
            State.NotConfigured -> {
                ctx.getString(if (positive) {
                    R.string.state_not_configured
                } else {
                    R.string.state_gpsmouse_not_configured
                })
            }
            State.NotPaired -> {
                ctx.getString(if (positive) {
                    R.string.state_not_paired
                } else {
                    R.string.state_bt_gpsmouse_not_paired
                })
            }
            State.BluetoothNotAvailable -> {
                ctx.getString(if (positive) {
                    R.string.state_bluetooth_not_available
                } else {
                    R.string.state_no_bluetooth
                })
            }
            State.BluetoothDisabled -> {
                ctx.getString(if (positive) {
                    R.string.state_bluetooth_disabled_short
                } else {
                    R.string.state_bluetooth_disabled
                })
            }
            State.PermissionsNotGranted -> {
                ctx.getString(if (positive) {
                    R.string.state_permission_not_granted_short
                } else {
                    R.string.state_permission_not_granted
                })
            }
            State.Ready -> ctx.getString(R.string.state_ready)
        }
    }

    private fun hasPairedConfiguredDevice(ctx: Context): Boolean {
        val configuredDeviceName = getConfiguredDeviceName(ctx) ?: return false
        // Reached only from getState after the null-adapter check, so the adapter is assumed
        // non-null here.
        BluetoothAdapter.getDefaultAdapter().bondedDevices.forEach {
            // Devices are matched by display name, so any bonded device sharing that name counts.
            // Devices without an address are skipped.
            if (it.name == configuredDeviceName && it.address != null) return true
        }
        return false
    }

    companion object {
        /**
         * Checks whether the needed Bluetooth permission is granted.
         * Below Android Marshmallow this is always true.
         *
         * @param ctx The context
         */
        fun hasBluetoothPermission(ctx: Context): Boolean {
            // Below API 23, permissions are granted at install time, so there is nothing to check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true
            }
            // From API 31 (Android 12), BLUETOOTH_CONNECT replaces the legacy BLUETOOTH
            // permission.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            } else {
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * Request the needed Bluetooth permissions from the user.
         * From Android 12 on this is BLUETOOTH_CONNECT, before that BLUETOOTH & BLUETOOTH_ADMIN.
         *
         * @param activity The activity
         * @param requestCode The request code to be returned by the Android runtime.
         */
        fun requestBluetoothPermissions(activity: AppCompatActivity, requestCode: Int) {
            // Below API 23 there is no runtime request, so no result callback arrives for
            // requestCode.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), requestCode)
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN), requestCode)
            }
        }

        /**
         * Check if the provided [btDevice] has the Serial Port Profile (SPP) Uuid.
         *
         * @param btDevice The bluetooth Device.
         * @return If the Serial Port Profile (SPP) UUID [BluetoothUuids.serialPortUuid] is found via the UUIDs provided by the [BluetoothDevice]
         */
        fun hasSppUuid(btDevice: BluetoothDevice): Boolean {
            // uuids can be null, for example when the device has reported none, and that counts as
            // no SPP. Comparison ignores case.
            btDevice.uuids?.forEach { uuid ->
                if (BluetoothUuids.getSerialPortUuid().toString().equals(uuid.toString(), true)) {
                    return true
                }
            } ?: return false

            return false
        }
    }
}
