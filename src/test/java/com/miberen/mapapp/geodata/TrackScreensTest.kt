/*
 * Robolectric tests for the track screens: the edit screen, the statistics dialog, the animation
 * on the map, the PDF report, and the bounding box of a loaded track. Most tests import the sample
 * GPX through importTrack. They then open the details screen with openDetails, which waits until
 * the track's 3 points are shown, and start the next screen from the intent that the details' menu
 * produced. The PDF test runs with PdfDocumentShadow, whose output puts each text drawn on the
 * page on a line of its own as "(text) Tj", so the test can read the written file as plain text.
 * Stores are reopened after each test so imports do not pile up across tests.
 */
package com.miberen.mapapp.geodata

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import app.layers.TrackRepository
import app.geo.UnitFormatter
import app.track.BoundingBox
import app.track.TrackPoint
import java.io.File
import com.miberen.mapapp.EditTrackActivity
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.TrackDetailsFragment
import com.miberen.mapapp.TrackDetailsFragmentActivity
import android.widget.SeekBar
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.TrackStatsDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.miberen.mapapp.AppUtils

@RunWith(RobolectricTestRunner::class)
class TrackScreensTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun close() = app.layers.reopenStores()

    /**
     * Each call imports the sample file again as a new track and returns the first id the import
     * reports, so calling it twice gives two separate tracks.
     */
    private fun importTrack(): Long {
        val repo = TrackRepository.get(ctx)
        return repo.importFromUri(ctx, ShareUtils.ExportFormat.GPX, writeGpx(ctx), null, null, null)!!.first()
    }

    @Test
    fun editedTrackNameActivityAndDescriptionAreSaved() {
        bindTrackingService(ctx)
        val id = importTrack()
        // the details' menu opens the editor
        val (details, frag) = openDetails(id)
        // Item 3 of the details' options menu is expected to start EditTrackActivity. The test
        // builds that activity from the captured intent, so it opens on the imported track.
        frag.onOptionsItemSelected(optionsMenu(frag).findItem(3)!!)
        val intent = shadowOf(details).nextStartedActivity
        assertEquals(EditTrackActivity::class.java.name, intent.component?.className)
        val act = Robolectric.buildActivity(EditTrackActivity::class.java, intent).setup().get()

        act.findViewById<EditText>(R.id.wp_name).setText("Morning walk")
        act.findViewById<EditText>(R.id.wp_activity).setText("hiking")
        act.findViewById<EditText>(R.id.wp_desc).setText("along the shore")
        // Setting the three texts must mark the editor as changed before saveChanges is called.
        assertTrue(act.dirty)
        act.saveChanges()

        // The saved values are read back from the repository, so the check proves they were stored
        // rather than only shown.
        val info = TrackRepository.get(ctx).findTrackInfo(id)!!
        assertEquals("Morning walk", info.name)
        assertEquals("hiking", info.activity)
        assertEquals("along the shore", info.description)
    }

    @Test
    fun statisticsDialogCountsTheSelectedTracks() {
        // Two imports of the same file give two distinct ids, and the dialog's track count below
        // is expected to be "2".
        val ids = longArrayOf(importTrack(), importTrack())
        // A plain AppCompatActivity only hosts the dialog, so the dialog gets its track ids only
        // from the "trackIds" argument.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dlg = TrackStatsDialogFragment().apply { arguments = Bundle().apply { putLongArray("trackIds", ids) } }
        dlg.show(host.supportFragmentManager, "stats")
        idleUntil { dlg.view != null }

        assertEquals("2", dlg.requireView().findViewById<TextView>(R.id.tv_track_count).text.toString())
        // The total length is matched loosely, for example "2.4 km" or "830 m", since its exact
        // digits depend on the sample track.
        assertTrue(Regex("[\\d.,]+ k?m").matches(dlg.requireView().findViewById<TextView>(R.id.tv_total_length).text))
    }

    /** The track's details screen, once its fragment shows the imported track's 3 points. */
    private fun openDetails(id: Long): Pair<TrackDetailsFragmentActivity, TrackDetailsFragment> {
        val details = Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java,
            Intent(ctx, TrackDetailsFragmentActivity::class.java).putExtra("trackId", id)).setup().get()
        // A local function, so that each poll looks the fragment up again; it may not be attached
        // yet when setup returns.
        fun frag() = details.supportFragmentManager.fragments.filterIsInstance<TrackDetailsFragment>().firstOrNull()
        idleUntil { frag()?.view?.findViewById<TextView>(R.id.track_points)?.text?.toString() == "3" }
        return details to frag()!!
    }

    @Test
    fun trackAnimationOpensFromTheDetailsAndPlays() {
        bindTrackingService(ctx)
        val id = importTrack()
        val (details, frag) = openDetails(id)
        // Item 23 is expected to open MapActivity with the track's id in "item_id", and the next
        // lines check both.
        frag.onOptionsItemSelected(optionsMenu(frag).findItem(23)!!)
        val intent = shadowOf(details).nextStartedActivity
        assertEquals(MapActivity::class.java.name, intent.component?.className)
        assertEquals(id, intent.getLongExtra("item_id", -1))

        val map = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        val play = map.findViewById<android.view.View>(R.id.bt_play_walk)
        // The play button is enabled only once the map has the track loaded, so clicking earlier
        // could do nothing.
        idleUntil { play.isEnabled }
        play.performClick()
        val seek = map.findViewById<SeekBar>(R.id.seekbar_walk)
        // A progress above zero shows that playback moved forward after the click.
        idleUntil { seek.progress > 0 }
        assertTrue(seek.progress > 0)
    }

    @Test
    @Config(shadows = [PdfDocumentShadow::class])
    fun pdfReportIsWrittenFromTheDetailsMenuAndOpened() {
        bindTrackingService(ctx)
        freshFileProvider()
        val id = importTrack()
        val (details, frag) = openDetails(id)
        frag.onOptionsItemSelected(RoboMenuItem(14))
        // The report is written before the chooser starts, so waiting for a started activity also
        // waits for the file to exist.
        idleUntil { shadowOf(details).peekNextStartedActivity() != null }

        val chooser = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real view intent in EXTRA_INTENT, and that inner intent carries
        // the PDF type and the file's uri.
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        // single() requires exactly one file with the "trackp_" prefix in the export directory,
        // which is the one the uri must end with.
        val pdf = AppUtils.getExportDir(ctx).listFiles { f -> f.name.startsWith("trackp_") }!!.single()
        assertTrue(view.data.toString().endsWith(pdf.name))
        val text = pdf.readText()
        assertTrue(text.startsWith("%PDF"))
        // The negative lookahead skips "/Type /Pages", so only page objects are counted, and the
        // report must have exactly one.
        assertEquals(1, Regex("/Type /Page\\b(?!s)").findAll(text).count())
        // the speed row shows the track's average speed, its distance over its time
        val info = TrackRepository.get(ctx).findTrackInfo(id)!!
        // The expected text is derived the same way as the report's speed: distance divided by
        // duration in seconds. For example, a distance of 1200 over 600000 ms gives 1200 / 600.0 =
        // 2.0 per second before formatting.
        val speed = UnitFormatter.formatSpeed(info.distance / (info.duration / 1000.0), null).formatWithValue(ctx)
        // The distance > 0 check keeps the test from passing on a track whose speed would be zero
        // or not a number.
        assertTrue(text, info.distance > 0 && text.contains("(\u2205 $speed) Tj"))
    }

    @Test
    fun trackBoxCoversBothSegmentsAndLeavesTheFirstSegmentsOwnBox() {
        val gpx = File(ctx.cacheDir, "two.gpx").apply { writeText("""<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
            <trk><name>Two</name><trkseg><trkpt lat="12.0" lon="-86.0"/><trkpt lat="12.1" lon="-86.1"/></trkseg>
            <trkseg><trkpt lat="12.5" lon="-86.5"/><trkpt lat="12.6" lon="-86.6"/></trkseg></trk></gpx>""") }
        val repo = TrackRepository.get(ctx)
        val id = repo.importFromUri(ctx, ShareUtils.ExportFormat.GPX, Uri.fromFile(gpx), null, null, null)!!.first()
        // as the map loads it to show the track and zoom to it
        val track = repo.loadTrack(id)!!
        assertEquals(2, track.segments.size)
        val first = BoundingBox(track.segments[0].getBbox()!!)

        // The track's box is the union of both segments: latitudes 12.0 to 12.6 and longitudes
        // -86.6 to -86.0, given here in the order 12.6, -86.0, 12.0, -86.6.
        assertEquals(BoundingBox(12.6, -86.0, 12.0, -86.6), track.getBoundingBox())
        // The first segment's box is unchanged, so computing the union did not widen that
        // segment's own box in place.
        assertEquals(first, track.segments[0].getBbox())
        // a point added to a segment afterwards widens the box asked for again
        track.segments[1].addPoint(TrackPoint(12.8, -86.9))
        // The new point at 12.8, -86.9 raises the top latitude from 12.6 to 12.8 and lowers the
        // lowest longitude from -86.6 to -86.9. The box is therefore worked out again rather than
        // returned from an earlier result.
        assertEquals(BoundingBox(12.8, -86.0, 12.0, -86.9), track.getBoundingBox())
    }
}
