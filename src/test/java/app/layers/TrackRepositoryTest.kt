/*
 * Records two segments through the track repository's recording calls, saves them as a track, and
 * checks the stored counts, distance and duration, then a move into a folder and a delete. The
 * recording has to be built point by point with a pause between the halves, because the segment
 * count comes from that pause.
 */
package app.layers

import android.content.Context
import android.location.Location
import org.robolectric.RuntimeEnvironment
import app.track.Route2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackRepositoryTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshStores() = reopenStores()

    /**
     * Every fix has the same altitude and a 5 m accuracy, so only position and time differ between
     * points.
     */
    private fun fix(lat: Double, lon: Double, t: Long) = Location("gps").apply {
        latitude = lat; longitude = lon; altitude = 500.0; accuracy = 5f; time = t
    }

    @Test
    fun recordsSegmentsSavesTheRecordingAsTrackMovesAndDeletesIt() {
        val repo = TrackRepository.get(ctx)
        val t0 = System.currentTimeMillis() - 600_000
        // two segments as the tracking service writes them
        repo.addPoint(fix(47.0, 11.0, t0), 1f, 0f)
        repo.addPoint(fix(47.001, 11.0, t0 + 60_000), 1f, 0f)
        // The pause splits the recording: the next point opens the second segment.
        repo.pause()
        repo.addPoint(fix(47.002, 11.0, t0 + 120_000), 1f, 0f)
        repo.addPoint(fix(47.003, 11.0, t0 + 180_000), 1f, 0f)

        val id = repo.saveRecordingAsTrack(Route2("Morning walk", "hiking", "desc"))
        val info = repo.findTrackInfo(id)!!
        assertEquals("Morning walk", info.name)
        assertEquals(2, info.segmentCount)
        assertEquals(4, info.pointCount)
        // two segments of 0.001 degrees of latitude (about 111 m) and one minute each
        assertEquals(222.4, info.distance, 1.0)
        // Each segment lasts one minute, 60_000 ms, and the two add up to 120_000; the minute
        // spent paused between them is not counted.
        assertEquals(120_000L, info.duration)
        assertEquals(2, repo.loadTrack(id)!!.segments.size)
        // Saving empties the recording.
        assertTrue(!repo.hasRecordingPoints())

        val folder = repo.insertFolder(ctx, "Walks")
        info.sortKey = folder
        repo.updateTracks(listOf(info))
        assertEquals(listOf(id), repo.queryTrackInfos("parentId=?", arrayOf("$folder"), null).map { it.id })

        repo.deleteTracks(longArrayOf(id))
        assertNull(repo.findTrackInfo(id))
    }
}
