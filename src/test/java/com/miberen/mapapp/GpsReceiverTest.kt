package com.miberen.mapapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.location.Location
import android.os.ParcelUuid
import androidx.preference.PreferenceManager
import app.location.BluetoothGpsMouseProvider
import app.location.LocationProvider
import gps.bluetooth.NmeaLocationListener
import gps.bluetooth.RawDataListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Bluetooth GPS receiver: NMEA sentences become fixes, read from a paired serial device.
 */
@RunWith(RobolectricTestRunner::class)
class GpsReceiverTest {

    private val gga = "\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"

    private class Collect : LocationProvider.LocationUpdateListener, RawDataListener {
        val fixes = CopyOnWriteArrayList<Location>()
        val lines = CopyOnWriteArrayList<String>()
        override fun locationUpdate(loc: Location, satLocations: List<Location>?) { fixes.add(loc) }
        override fun onLine(line: String) { lines.add(line) }
    }

    @Test
    fun nmeaSentencesBecomeFixes() {
        val c = Collect()
        val listener = NmeaLocationListener(c, c)
        listener.onLine("\$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39")
        assertTrue("no fix from a GSA sentence", c.fixes.isEmpty())
        listener.onLine(gga)
        val fix = c.fixes.single()
        assertEquals(48.1173, fix.latitude, 1e-4)
        assertEquals(11.5167, fix.longitude, 1e-4)
        assertEquals(545.4, fix.altitude, 1e-6)
        assertEquals(0.9 * 3 * 9 / 8, fix.accuracy.toDouble(), 1e-3)
        assertEquals(2, c.lines.size)
    }

    @Test
    fun shortGstAndGbsSentencesAreIgnored() {
        val parser = GpsNmeaParser()
        // eight and four fields: the altitude error (field 8, field 4) is missing
        assertFalse(parser.parseNmeaSentence("\$GPGST,172814.0,0.006,0.023,0.020,273.6,0.023,0.020"))
        assertFalse(parser.parseNmeaSentence("\$GPGBS,015509.00,-0.031,-0.016"))
        assertTrue(parser.parseNmeaSentence("\$GPGST,172814.0,0.006,0.023,0.020,273.6,0.023,0.020,0.031"))
    }

    @Test
    fun pairedSerialReceiverFeedsTheProvider() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("GPS Mouse")
        shadowOf(device).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        shadowOf(adapter).setBondedDevices(setOf(device))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bt_gps_mouse_name", "GPS Mouse").apply()

        val c = Collect()
        val provider = BluetoothGpsMouseProvider(app, c)
        assertTrue(provider.isAvailable(app, LocationProvider.UsageScenario.TrackRecord))
        assertTrue(provider.requestLocationUpdates(app, c, LocationProvider.UsageScenario.TrackRecord))

        // the receiver's serial stream, once the provider has connected
        val field = BluetoothGpsMouseProvider::class.java.getDeclaredField("socket").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 5_000
        while (field.get(provider) == null && System.currentTimeMillis() < end) Thread.sleep(20)
        val socket = field.get(provider) as BluetoothSocket?
        assertNotNull("connected to the paired receiver", socket)
        shadowOf(socket).inputStreamFeeder.apply {
            write("$gga\r\n".toByteArray())
            flush()
        }
        while (c.fixes.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(48.1173, c.fixes.single().latitude, 1e-4)
        assertEquals(listOf(gga), c.lines.toList())
        // the receiver goes away, then the provider stops
        shadowOf(socket).inputStreamFeeder.close()
        provider.stop()
    }
}
