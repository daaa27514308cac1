/*
 * Tests the Bluetooth GPS receiver path from NMEA text to fixes: the sentence listener and parser
 * alone, then the configure screen, its device picker and the test reader, then the tracking
 * service and map fed from a shadowed socket. Bytes written into a Robolectric socket's input
 * feeder travel through the provider's reader thread as lines, become fixes, and reach the
 * listeners. The shadowed adapter's paired set and the stored device name decide which device the
 * provider connects to. Private fields are read by reflection to get at the provider, its socket
 * and its reader thread.
 */
package com.miberen.mapapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.location.Location
import android.content.ComponentName
import android.content.Intent
import android.os.ParcelUuid
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.layers.TrackRepository
import app.overlay.LocationOverlay
import com.miberen.mapapp.prefs.TrackingServicePreferenceFragmentActivity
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
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenuItem
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.location.gpsmouse.ConfigureGPSMouseActivity
import com.miberen.location.gpsmouse.TestGPSMouseReadActivity
import gps.bluetooth.BluetoothGpsHelper
import gps.bluetooth.SelectBTGPSMouseDialogFragment
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Bluetooth GPS receiver: NMEA sentences become fixes, read from a paired serial device.
 */
@RunWith(RobolectricTestRunner::class)
class GpsReceiverTest {

    /**
     * Latitude 4807.038 N is 48 degrees plus 7.038 minutes, 48 + 7.038/60 = 48.1173; longitude
     * 01131.000 E gives 11 + 31/60 = 11.5167; altitude is 545.4 m.
     */
    private val gga = "\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"

    /**
     * Receives both fixes and raw lines; copy-on-write lists let the provider's reader thread add
     * while the test thread reads.
     */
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
        // A GSA sentence reaches the raw-line listener but yields no fix.
        listener.onLine("\$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39")
        assertTrue("no fix from a GSA sentence", c.fixes.isEmpty())
        listener.onLine(gga)
        val fix = c.fixes.single()
        assertEquals(48.1173, fix.latitude, 1e-4)
        assertEquals(11.5167, fix.longitude, 1e-4)
        assertEquals(545.4, fix.altitude, 1e-6)
        // The expected accuracy is built from the sentence's 0.9 dilution field: 0.9 * 3 * 9 / 8 =
        // 3.0375.
        assertEquals(0.9 * 3 * 9 / 8, fix.accuracy.toDouble(), 1e-3)
        // Both sentences, including the GSA one that gave no fix, reach the raw-line listener.
        assertEquals(2, c.lines.size)
    }

    @Test
    fun aGgaEndingAtTheAltitudeStillGivesAFix() {
        val c = Collect()
        // Cut off after the altitude, with no units and no checksum, the sentence must still give
        // the same position.
        NmeaLocationListener(c, c).onLine("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4")
        val fix = c.fixes.single()
        assertEquals(48.1173, fix.latitude, 1e-4)
        assertEquals(11.5167, fix.longitude, 1e-4)
    }

    @Test
    fun shortGstAndGbsSentencesAreIgnored() {
        val parser = GpsNmeaParser()
        // eight and four fields: the altitude error (field 8, field 4) is missing
        assertFalse(parser.parseNmeaSentence("\$GPGST,172814.0,0.006,0.023,0.020,273.6,0.023,0.020"))
        assertFalse(parser.parseNmeaSentence("\$GPGBS,015509.00,-0.031,-0.016"))
        // With a ninth field the GST sentence is accepted.
        assertTrue(parser.parseNmeaSentence("\$GPGST,172814.0,0.006,0.023,0.020,273.6,0.023,0.020,0.031"))
    }

    /** A paired serial receiver named "GPS Mouse", beside the [others] paired devices. */
    private fun pairReceiver(vararg others: BluetoothDevice) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val gps = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(gps).setName("GPS Mouse")
        shadowOf(gps).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        // The others are listed before the receiver in the paired set; only the receiver gets a
        // name and a UUID.
        shadowOf(adapter).setBondedDevices(setOf(*others, gps))
    }

    @Test
    fun configureScreenPicksThePairedSerialDeviceAndTestReadsItsLines() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        shadowOf(headset).setName("Headset")
        pairReceiver(headset)

        // no device configured yet: the screen opens the picker, which lists only the serial device
        val screen = Robolectric.buildActivity(ConfigureGPSMouseActivity::class.java).setup().get()
        // Polls for up to 5 s, idling the main looper between tries, and returns the value, or
        // null if it never appeared.
        fun <T> await(get: () -> T?): T? {
            val end = System.currentTimeMillis() + 5_000
            while (get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
            }
            return get()
        }
        // With no device name stored, the screen is expected to open the picker under the tag
        // "dlg".
        val picker = await { screen.supportFragmentManager.findFragmentByTag("dlg") as? SelectBTGPSMouseDialogFragment }!!
        val list = picker.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertNotNull("paired devices listed", await { list.adapter })
        // Two devices are paired but only one is listed, so the headset is left out.
        assertEquals(1, list.adapter!!.itemCount)
        // Measuring and laying out the list makes the RecyclerView create its rows, so row 0
        // exists to be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Picking the row stores the device's name under bt_gps_mouse_name.
        assertEquals("GPS Mouse", prefs.getString("bt_gps_mouse_name", null))

        // the test-read item opens the reader, which shows the receiver's lines and fix
        assertNotNull("ready", await { if (BluetoothGpsHelper().getState(app) == BluetoothGpsHelper.State.Ready) true else null })
        screen.onOptionsItemSelected(RoboMenuItem(1))
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(TestGPSMouseReadActivity::class.java.name, started.component?.className)
        val reader = Robolectric.buildActivity(TestGPSMouseReadActivity::class.java, started).setup().get()
        // The reader's private locator field holds the provider whose socket is awaited below; the
        // socket is non-null once connected.
        val provider = TestGPSMouseReadActivity::class.java.getDeclaredField("locator")
            .apply { isAccessible = true }.get(reader) as BluetoothGpsMouseProvider
        val field = BluetoothGpsMouseProvider::class.java.getDeclaredField("socket").apply { isAccessible = true }
        val socket = await { field.get(provider) as BluetoothSocket? }
        assertNotNull("connected to the picked receiver", socket)
        shadowOf(socket).inputStreamFeeder.apply {
            // The line needs its CR LF ending for the reader to pass it on as a complete line.
            write("$gga\r\n".toByteArray())
            flush()
        }
        val coords = reader.findViewById<TextView>(R.id.tv_coords)
        await { if (coords.text.startsWith("lat:")) true else null }
        // The reader shows the fix to three decimals: 48.1173 becomes 48.117 and 11.5167 becomes
        // 11.517.
        assertEquals("lat: 48.117, lon: 11.517", coords.text.toString())
        assertEquals(gga, reader.findViewById<TextView>(R.id.tvRawData).text.toString().trim())
        // Closing the feeder and stopping the provider end the reader thread before the next test.
        shadowOf(socket).inputStreamFeeder.close()
        provider.stop()
    }

    @Test
    fun chosenAsLocationSourceTheReceiverFeedsTheMapAndARecording() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        pairReceiver()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putBoolean("cb_beep_on_fix", false).apply()
        val service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).get()
        val binder = service.onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        // Registers the service's binder so that a later bindService to TrackingService gets this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), binder)

        // the tracking service's settings: the source list offers the receiver, and its settings
        // screen then configures it (the picker's own test above)
        val settings = Robolectric.buildActivity(TrackingServicePreferenceFragmentActivity::class.java).setup().get()
        val prefsFrag = settings.supportFragmentManager.findFragmentByTag("pref_frag") as PreferenceFragmentCompat
        val source = prefsFrag.findPreference<ListPreference>("location_provider_typeid")!!
        // Picks the entry value whose title is the Bluetooth receiver's string, so the test does
        // not depend on the list's order.
        val value = source.entryValues[source.entries.map { it.toString() }.indexOf(app.getString(R.string.loc_provider_bt_title))].toString()
        // The change listener must accept the value before it is set, as a user's choice would be.
        assertTrue(source.callChangeListener(value))
        source.value = value
        shadowOf(Looper.getMainLooper()).idle()
        val receiverSettings = prefsFrag.findPreference<Preference>("ps_loc_provider_settings")!!
        // After the source changes, the receiver-settings preference must open
        // ConfigureGPSMouseActivity.
        assertEquals(ConfigureGPSMouseActivity::class.java.name, receiverSettings.intent!!.component!!.className)
        prefs.edit().putString("bt_gps_mouse_name", "GPS Mouse").apply()

        // the map open, a recording started: the receiver's fixes reach both
        val map = Robolectric.buildActivity(CentralAmericaMapsActivity::class.java, Intent().putExtra("frst.strt", true)).setup().get()
        binder.startTracking()
        val provider = TrackingService::class.java.getDeclaredField("locationProvider")
            .apply { isAccessible = true }.get(service) as BluetoothGpsMouseProvider
        val field = BluetoothGpsMouseProvider::class.java.getDeclaredField("socket").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 10_000
        // Only sleeps while waiting for the socket, without idling the looper; `end` is set here
        // and the loop below shares it, so both waits together get 10 s.
        while (field.get(provider) == null && System.currentTimeMillis() < end) Thread.sleep(20)
        val socket = field.get(provider) as BluetoothSocket?
        assertNotNull("connected to the configured receiver", socket)
        shadowOf(socket).inputStreamFeeder.apply {
            // Two GGA sentences; the second lies at 48 + 7.138/60, about 48.119.
            write("$gga\r\n\$GPGGA,123529,4807.138,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*45\r\n".toByteArray())
            flush()
        }
        val repo = TrackRepository.getInstance(app)
        fun shown() = (map.gridOverlay?.takeIf { it.hasOverlay(6) }?.getOverlay(6) as? LocationOverlay)?.location
        // Idles until the binder's state has bit 128 set, the repository holds recording points,
        // and overlay 6 of the map grid is a LocationOverlay with a location.
        while (!(binder.state and 128 != 0 && repo.hasRecordingPoints() && shown() != null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue("recording", binder.state and 128 != 0 && repo.hasRecordingPoints())
        // Both sentences lie near 48.12, within 0.02 of 48.1.
        assertEquals(48.1, shown()!!.latitude, 0.02)
        shadowOf(socket).inputStreamFeeder.close()
        binder.stopTrackRecord()
        // The recording stays in the track repository; this test does not go through reopenStores,
        // so it closes the database itself.
        TrackRepository.closeDatabase()
    }

    @Test
    fun stoppingTheReceiverEndsItsReaderWhileItWaitsForALine() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        pairReceiver()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bt_gps_mouse_name", "GPS Mouse").apply()
        val provider = BluetoothGpsMouseProvider(app)
        assertTrue(provider.requestLocationUpdates(app, Collect(), LocationProvider.UsageScenario.TrackRecord, LocationProvider.LocationProfile()))
        val field = BluetoothGpsMouseProvider::class.java.getDeclaredField("inputReader").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 5_000
        // Waits for up to 5 s until the reader thread is in a timed wait, i.e. waiting for input
        // that never comes.
        while ((field.get(provider) as Thread?)?.state != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) Thread.sleep(20)
        val reader = field.get(provider) as Thread
        // no line arrives: stop, from another thread, must still end the reader and return
        val stopper = Thread { provider.stop() }.apply { isDaemon = true; start(); join(3_000) }
        assertFalse("stop returned", stopper.isAlive)
        // Both the stopping thread and the reader must have ended once stop returned.
        assertFalse("reader ended", reader.isAlive)
    }
}
