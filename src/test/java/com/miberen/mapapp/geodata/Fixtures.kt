package com.miberen.mapapp.geodata

import android.content.Context
import android.net.Uri
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A GPX file with two waypoints and one track of three timed points. */
fun writeGpx(ctx: Context, name: String = "trip.gpx"): Uri {
    val f = File(ctx.cacheDir, name)
    f.writeText(
        """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
  <wpt lat="12.10" lon="-86.25"><name>Harbour</name></wpt>
  <wpt lat="12.20" lon="-86.30"><name>Airport</name></wpt>
  <trk><name>Walk</name><trkseg>
    <trkpt lat="12.100" lon="-86.250"><ele>40</ele><time>2024-05-01T10:00:00Z</time></trkpt>
    <trkpt lat="12.101" lon="-86.251"><ele>42</ele><time>2024-05-01T10:01:00Z</time></trkpt>
    <trkpt lat="12.102" lon="-86.252"><ele>45</ele><time>2024-05-01T10:02:00Z</time></trkpt>
  </trkseg></trk>
</gpx>"""
    )
    return Uri.fromFile(f)
}

/**
 * Runs the main looper (advancing its clock, so layout frames and delayed posts run) until [done]
 * holds, letting worker coroutines finish meanwhile.
 */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Screens bind the tracking service; Robolectric hands them its binder only when told to. */
fun bindTrackingService(ctx: android.app.Application) {
    val service = org.robolectric.Robolectric.buildService(com.miberen.mapapp.TrackingService::class.java).create().get()
    val binder = service.onBind(android.content.Intent(ctx, com.miberen.mapapp.TrackingService::class.java))
    shadowOf(ctx).setComponentNameAndServiceForBindService(
        android.content.ComponentName(ctx, com.miberen.mapapp.TrackingService::class.java), binder)
}

/** FileProvider keeps each authority's roots in a static cache: drop the last test's folders. */
fun freshFileProvider() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as HashMap<*, *>).clear()
}

/** Paid, as only a test's own call may make it (the billing stand-in answers unpaid); false undoes it. */
fun setPaid(paid: Boolean) {
    com.miberen.mapapp.StorageHelper::class.java.getDeclaredField("licensed").apply { isAccessible = true }.setBoolean(null, paid)
}

/** Taps row [position] of a list screen as a user selects it; returns the menu of the action mode the selection starts. */
fun selectRow(frag: com.miberen.mapapp.AbstractListFragment, position: Int = 0): android.view.Menu {
    val list = frag.listView
    idleUntil { list.childCount > position }
    list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
    shadowOf(Looper.getMainLooper()).idle()
    val mode = com.miberen.mapapp.AbstractListFragment::class.java.getDeclaredField("actionMode")
        .apply { isAccessible = true }.get(frag) as androidx.appcompat.view.ActionMode
    return mode.menu
}

/** The options menu [frag] makes, as its screen's action bar asks for it. */
fun optionsMenu(frag: androidx.fragment.app.Fragment): android.view.Menu =
    androidx.appcompat.view.menu.MenuBuilder(frag.requireContext()).also { frag.onCreateOptionsMenu(it, frag.requireActivity().menuInflater) }

/** A last known GPS fix of [accuracy] metres, as the screens read it from the location manager. */
fun lastKnownFix(ctx: android.app.Application, accuracy: Float) {
    shadowOf(ctx).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = ctx.getSystemService(android.location.LocationManager::class.java)
    shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
    shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER)
        .apply { latitude = 12.1; longitude = -86.25; this.accuracy = accuracy; time = System.currentTimeMillis() })
}
