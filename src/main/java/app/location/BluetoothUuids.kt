/*
 * Parses the RFCOMM service UUID once and returns the same instance on each call.
 */
package app.location

import java.util.UUID

object BluetoothUuids {

  private val serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

  fun getSerialPortUuid(): UUID {
    return serialPortUuid
  }
}
