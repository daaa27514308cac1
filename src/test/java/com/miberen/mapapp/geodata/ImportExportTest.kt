/*
 * Exercises importing, exporting, sharing and restoring through the wizard screens, the import
 * switch and ShareItemsViewModel. Each test checks the resulting stores, files, toasts and started
 * activities. Input comes from Fixtures. writeGpx gives two waypoints and a Walk track, and
 * freshFileProvider clears FileProvider's root cache before a content uri is built for this test's
 * folders. Where a screen hands off, the intent Robolectric recorded from nextStartedActivity is
 * used to build the next activity. After each test the stores are reopened and the paid flag is
 * reset, since one test turns it on and another relies on it being off.
 */
package com.miberen.mapapp.geodata

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import app.dialog.ExportResultDialogFragment
import app.dialog.ShareItemsViewModel
import app.layers.TrackRepository
import app.layers.WaypointStore
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.StorageHelper
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import com.miberen.mapapp.wizard.ImportSwitchActivity
import com.miberen.mapapp.wizard.ImportShapesActivity
import app.layers.ShapeStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import app.track.Waypoint
import com.miberen.mapapp.PurchaseDialogFragment
import com.miberen.mapapp.RestoreActivity

@RunWith(RobolectricTestRunner::class)
class ImportExportTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun close() {
        app.layers.reopenStores()
        // Undoes setPaid(true), so a later test starts as an unpaid user.
        setPaid(false)
    }

    @Test
    fun gpxFileImportedThroughTheImportScreenLandsInTheStores() {
        // Paid first: the refusal test below shows that an unpaid user gets the purchase dialog
        // instead of an import.
        setPaid(true)
        // The file uri is the intent's data, as the import switch passes it on.
        val intent = Intent(ctx, ImportGeoDataActivity::class.java).setData(writeGpx(ctx))
        val act = Robolectric.buildActivity(ImportGeoDataActivity::class.java, intent).setup().get()

        act.findViewById<Button>(R.id.bt_import).performClick()
        val result = act.findViewById<TextView>(R.id.tv_result)
        // The result text appears when the import ends, so it serves as the signal to check the
        // stores.
        idleUntil { result.text.isNotEmpty() }

        // Sorted so the check does not depend on insert order.
        val names = WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0")).map { it.name }.sorted()
        assertEquals(listOf("Airport", "Harbour"), names)
        // Folder rows are left out, so the fixture's single track must be the only real one.
        assertEquals(1, TrackRepository.get(ctx).queryTrackInfos(null, null, null).count { !it.isFolder })
    }

    @Test
    fun importSwitchHandsAGpxFileToTheGeoDataImport() {
        val uri = writeGpx(ctx)
        // start_from_app marks a file picked inside the app; the refusal test sends an ACTION_VIEW
        // intent without it.
        val intent = Intent(ctx, ImportSwitchActivity::class.java).setData(uri).putExtra("start_from_app", true)
        val act = Robolectric.buildActivity(ImportSwitchActivity::class.java, intent).setup().get()

        var next: Intent? = null
        // The switch hands off later than setup(); the lambda stores each poll's result in next
        // and stops once one is found.
        idleUntil { next = shadowOf(act).nextStartedActivity; next != null }
        assertEquals(ImportGeoDataActivity::class.java.name, next?.component?.className)
        // The geo data import must receive the very uri the switch was given.
        assertEquals(uri, next?.data)
    }

    @Test
    fun aFileFromAnotherAppIsRefusedToUnpaidUsersWithThePurchaseDialog() {
        // ACTION_VIEW aimed at the switch is how another app opens a file here, without the
        // start_from_app extra.
        val intent = Intent(Intent.ACTION_VIEW, writeGpx(ctx), ctx, ImportSwitchActivity::class.java)
        val sw = Robolectric.buildActivity(ImportSwitchActivity::class.java, intent).setup().get()
        var next: Intent? = null
        idleUntil { next = shadowOf(sw).nextStartedActivity; next != null }
        val act = Robolectric.buildActivity(ImportGeoDataActivity::class.java, next).setup().get()

        act.findViewById<Button>(R.id.bt_import).performClick()
        // A condition that never holds runs the looper for the full 2 seconds, giving any import
        // or dialog time to appear.
        idleUntil(2_000) { false }
        assertTrue(act.supportFragmentManager.fragments.any { it is PurchaseDialogFragment })
        // Nothing may reach either store.
        assertEquals(0, WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0")).size)
        assertEquals(0, TrackRepository.get(ctx).queryTrackInfos(null, null, null).size)
    }

    /**
     * Backs up the waypoints with "Harbour", adds "Airport", and restores the backup through the
     * import switch; [cutOff] breaks the backup off in a second database.
     */
    private fun restoreABackup(cutOff: Boolean) {
        val store = WaypointStore.get(ctx)
        store.insertWaypoint(Waypoint("Harbour", 12.10, -86.25, 0L))
        app.layers.reopenStores()
        // the backup screen's file, a zip of the databases, shared from the app's shared folder
        val backup = File(app.geo.ShareUtils.getSharedDir(ctx), "backup-1.atlbackup")
        // The zip holds the raw waypoints.db; with cutOff a second entry of 256 KiB of random
        // bytes follows.
        ZipOutputStream(backup.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("waypoints.db"))
            ctx.getDatabasePath("waypoints.db").inputStream().use { it.copyTo(zip) }
            if (cutOff) {
                zip.putNextEntry(ZipEntry("tracks.db"))
                // Random(1) is seeded, so every run writes the same bytes. Random data barely
                // compresses, so the entry stays near 256 KiB and the cut below falls inside it.
                zip.write(kotlin.random.Random(1).nextBytes(256 * 1024))
            }
        }
        // Dropping the last 64 KiB cuts into the tracks.db entry and removes the zip's central
        // directory, which the zip format keeps at the end of the file.
        if (cutOff) java.io.RandomAccessFile(backup, "rw").use { it.setLength(it.length() - 64 * 1024) }
        // Airport is added after the backup, so a completed restore removes it and a failed one
        // keeps it.
        WaypointStore.get(ctx).insertWaypoint(Waypoint("Airport", 12.20, -86.30, 0L))
        freshFileProvider()

        // another app hands it back to the import switch, which keeps a copy in the cache folder
        val intent = Intent(Intent.ACTION_VIEW, app.geo.ShareUtils.getShareUri(ctx, backup), ctx, ImportSwitchActivity::class.java)
        val sw = Robolectric.buildActivity(ImportSwitchActivity::class.java, intent).setup().get()
        var next: Intent? = null
        idleUntil { next = shadowOf(sw).nextStartedActivity; next != null }
        // A backup must be routed to the restore screen, not to an import.
        assertEquals(RestoreActivity::class.java.name, next?.component?.className)

        val restore = Robolectric.buildActivity(RestoreActivity::class.java, next).setup().get()
        restore.findViewById<Button>(R.id.bt_restore).performClick()
        // The restore screen finishing marks the end of the attempt, whether it worked or not.
        idleUntil { restore.isFinishing }
    }

    @Test
    fun aSharedBackupIsRestoredThroughTheImportSwitch() {
        restoreABackup(cutOff = false)
        // Only Harbour remains: the backup taken before Airport was added replaced the waypoints.
        assertEquals(listOf("Harbour"), WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0")).map { it.name })
    }

    @Test
    fun aCutOffBackupLeavesTheStoredDataAsItWas() {
        restoreABackup(cutOff = true)
        // Both waypoints remain and the generic error toast was shown, so the broken backup
        // changed nothing.
        assertEquals(listOf("Airport", "Harbour"), WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0")).map { it.name }.sorted())
        assertEquals(ctx.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileWithoutAKnownFormatIsRefused() {
        // .xyz is an extension none of the importers takes.
        val f = File(ctx.cacheDir, "notes.xyz").apply { writeText("hello") }
        val intent = Intent(ctx, ImportGeoDataActivity::class.java).setData(android.net.Uri.fromFile(f))
        val act = Robolectric.buildActivity(ImportGeoDataActivity::class.java, intent).setup().get()

        // The import button is already disabled after setup, so no import can start.
        assertTrue(!act.findViewById<Button>(R.id.bt_import).isEnabled)
        assertEquals(0, WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0")).size)
    }

    @Test
    fun exportedWaypointsAreWrittenAsGpx() {
        val store = WaypointStore.get(ctx)
        // The fixture adds Harbour and Airport. Summit is added with an altitude of 812 and a
        // time, which supply the elevation and time elements checked below.
        store.importFile(ctx, ShareUtils.ExportFormat.GPX, writeGpx(ctx), null, null, null)
        store.insertWaypoint(Waypoint("Summit", 12.3, -86.4, 812.0, 1714557600000L))
        val ids = store.queryWaypoints("itemType=?", arrayOf("0")).map { it.id }.toLongArray()

        // A plain AppCompatActivity gives the export a host without any app screen.
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // dbItemType 0 goes with waypoint ids here, as dbItemType 2 goes with a track id below.
        val vm = ShareItemsViewModel().apply {
            isExport = true
            dbItemType = 0
            selectedIds = ids
            format = ShareUtils.ExportFormat.GPX
        }
        vm.export(act, "my_places")

        // The name passed to export plus the format's extension gives my_places.gpx in the
        // waypoints folder.
        val file = File(StorageHelper.getWaypointsDir(ctx), "my_places.gpx")
        idleUntil { file.exists() && file.length() > 0 }
        val text = file.readText()
        assertTrue(text.contains("Harbour") && text.contains("Airport") && text.contains("<wpt"))
        // GPX 1.1 puts a waypoint's elevation and time before its name
        val summit = text.split("</wpt>").single { it.contains("Summit") }
        // The regex matches opening tags only, since closing tags start with a slash, so the list
        // is the child elements' order.
        assertEquals(listOf("ele", "time", "name"), Regex("<(\\w+)>").findAll(summit).map { it.groupValues[1] }.toList())
    }

    @Test
    fun waypointsSharingAPhotoAreExportedWithThePhotoOnce() {
        val store = WaypointStore.get(ctx)
        store.importFile(ctx, ShareUtils.ExportFormat.GPX, writeGpx(ctx), null, null, null)
        val ids = store.queryWaypoints("itemType=?", arrayOf("0")).map { it.id }.toLongArray()
        // One photo file is attached to every waypoint, yet the archive must hold it only once.
        val photo = File(app.geo.PhotoUtils.getPicturesDir(ctx)!!.apply { mkdirs() }, "view.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        ids.forEach { store.addPhoto(it, photo) }
        // Cleared after the pictures folder exists, so the provider's roots are read afresh.
        freshFileProvider()

        // the app's own format is shared, not exported: Robolectric's media store refuses a Downloads file of an unknown type
        for ((format, file) in listOf(ShareUtils.ExportFormat.KMZ to File(StorageHelper.getWaypointsDir(ctx), "my_places.kmz"),
                ShareUtils.ExportFormat.MIBEREN_WAYPOINT to File(app.geo.ShareUtils.getSharedDir(ctx), "my_places.atlwpz"))) {
            // A fresh activity per format keeps each pass's fragments and started activities
            // apart.
            val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            ShareItemsViewModel().apply {
                // Only KMZ is exported. The app's own waypoint format is shared and lands in the
                // shared folder, as the paired file above expects.
                isExport = format == ShareUtils.ExportFormat.KMZ
                dbItemType = 0
                selectedIds = ids
                this.format = format
            }.export(act, "my_places")

            // An export shows the result dialog and a share starts an activity; either counts as
            // done.
            val shown = { act.supportFragmentManager.fragments.any { it is ExportResultDialogFragment } || shadowOf(act).peekNextStartedActivity() != null }
            // A toast also ends the wait, so a failure does not run the full timeout.
            idleUntil { shown() || ShadowToast.getLatestToast() != null }
            // No toast may have appeared at all.
            assertEquals(null, ShadowToast.getTextOfLatestToast())
            assertTrue(shown())
            // Only the archive's entry names are read; exactly one may end in /view.png.
            val entries = java.util.zip.ZipFile(file).use { zip -> zip.entries().toList().map { it.name } }
            assertEquals(1, entries.count { it.endsWith("/view.png") })
        }
    }

    @Test
    fun geoJsonShapesGoThroughTheImportSwitchIntoTheShapeStore() {
        // a name with two dots: the extension follows the last one
        val f = File(app.geo.ShareUtils.getSharedDir(ctx), "city.parks.geojson").apply { writeText("""{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"name":"Trail"},"geometry":{"type":"LineString","coordinates":[[-86.25,12.1],[-86.26,12.11]]}}]}""") }
        // Cleared after the file is written and before its content uri is built.
        freshFileProvider()
        // the document picker hands over a content uri, which names the file
        val intent = Intent(ctx, ImportSwitchActivity::class.java).setData(app.geo.ShareUtils.getShareUri(ctx, f)).putExtra("start_from_app", true)
        val sw = Robolectric.buildActivity(ImportSwitchActivity::class.java, intent).setup().get()
        var next: Intent? = null
        idleUntil { next = shadowOf(sw).nextStartedActivity; next != null }
        // The .geojson extension, after the last dot, routes the file to the shapes import.
        assertEquals(ImportShapesActivity::class.java.name, next?.component?.className)

        // Ids present before the import, used to count and later remove only the new item.
        val store = ShapeStore.holder.get(ctx)
        val before = store.queryItems(null, null).map { it.id }
        val act = Robolectric.buildActivity(ImportShapesActivity::class.java, next).setup().get()
        val paths = act.findViewById<android.view.View>(R.id.switchPaths)
        // The test waits until switchPaths is enabled before pressing import.
        idleUntil { paths.isEnabled }
        act.findViewById<Button>(R.id.bt_import).performClick()

        val after = store.queryItems(null, null)
        // Exactly one new shape, from the file's single LineString feature.
        assertEquals(before.size + 1, after.size)
        // After importing, the screen moves on to the shape list.
        assertEquals("com.miberen.mapapp.shapes.ShapeListFragmentActivity", shadowOf(act).nextStartedActivity?.component?.className)
        // the shape store outlives the test's application: leave it as found for later tests
        store.deleteItems(after.filter { it.id !in before })
    }

    @Test
    fun sharedTrackIsWrittenAsKmlAndHandedToTheShareSheet() {
        freshFileProvider()
        // first() is the fixture's Walk track.
        val id = TrackRepository.get(ctx).importFromUri(ctx, ShareUtils.ExportFormat.GPX, writeGpx(ctx), null, null, null)!!.first()
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shareTrackAsKml(act, id)

        var sent: Intent? = null
        idleUntil { sent = shadowOf(act).nextStartedActivity; sent != null }
        // The started intent may be a chooser wrapping the ACTION_SEND in EXTRA_INTENT; otherwise
        // it is the send itself.
        val send = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: sent!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream's uri must end in walk.kml, the name given to the export.
        assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("walk.kml"))
        assertTrue(File(app.geo.ShareUtils.getSharedDir(ctx), "walk.kml").readText().contains("Walk"))
    }

    /** The share sheet's export of one track as "walk.kml". */
    private fun shareTrackAsKml(act: AppCompatActivity, id: Long) = ShareItemsViewModel().apply {
        // dbItemType 2 goes with a track id; unlike the waypoint export, isExport is not set here.
        dbItemType = 2
        selectedIds = longArrayOf(id)
        format = ShareUtils.ExportFormat.KML
    }.export(act, "walk")

    @Test
    fun trackActivityWithAnAmpersandReadsBackFromTheSharedKml() {
        freshFileProvider()
        val repo = TrackRepository.get(ctx)
        val id = repo.importFromUri(ctx, ShareUtils.ExportFormat.GPX, writeGpx(ctx), null, null, null)!!.first()
        // as the track editor saves it
        repo.updateTrackInfo(repo.findTrackInfo(id)!!.apply { activity = "Walk & run" })
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shareTrackAsKml(act, id)
        idleUntil { shadowOf(act).nextStartedActivity != null }

        // The platform's DOM parser rejects a bare ampersand, so a successful parse already shows
        // it was escaped.
        val doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File(app.geo.ShareUtils.getSharedDir(ctx), "walk.kml"))
        // All Data elements of the document, collected as a list of Element.
        val data = doc.getElementsByTagName("Data").let { list -> (0 until list.length).map { list.item(it) as org.w3c.dom.Element } }
        // The Data element named Activity holds the text in its value child; textContent gives it
        // back unescaped.
        assertEquals("Walk & run", data.single { it.getAttribute("name") == "Activity" }.getElementsByTagName("value").item(0).textContent)
    }
}
