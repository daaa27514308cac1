/*
 * Builds map files in a temporary folder and passes each to the add-map assistant as a file URI
 * with a pickMap code, then follows the activity the assistant starts. In the MBTiles case the
 * test checks the zoom fields the offline-archive screen fills, saves with menu item 1 and reads
 * the stored layer back. The Mapsforge cases add the layer through TestLayers.addRenderedMap. Each
 * drawing check renders the layer with mapScreenPixel at a point and zoom, then compares the
 * colour with near. Native graphics mode lets bitmaps really be encoded and drawn.
 */
package com.miberen.mapapp.layers

import android.content.Intent
import com.miberen.mapapp.map.mbtilesFile
import com.miberen.mapapp.map.forestMapFile
import com.miberen.mapapp.map.mapScreenPixel
import com.miberen.mapapp.map.near
import com.miberen.mapapp.map.tileCentre
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.MenuItem
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import app.layers.LayerManager
import app.track.GeoPoint
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.AddOfflineArchiveMapActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.wizard.AddMapAssistantActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * A map file picked in the add-map assistant opens the screen for its format (an MBTiles file the
 * offline-archive screen, a Mapsforge file the rendered-map screen), which stores it as a layer
 * that the map screen draws.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapFileImportTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** An MBTiles file of blue tiles covering the world at zooms 0 to 2. */
    private fun mbtiles(): File {
        val file = File(tmp.root, "one.mbtiles")
        // Zooms 0 to 2 over the whole world; the tile rows are added below through the same open
        // database.
        val db = mbtilesFile(file, "one", 0, 2, "-180,-85,180,85")
        // One blue 256 px PNG is encoded once, and its bytes are reused for every tile.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Zoom z has 2^z columns and 2^z rows, so zoom 2 gives 4 × 4 = 16 tiles and the file holds
        // 1 + 4 + 16 = 21 tiles, all the same blue.
        for (z in 0..2) for (x in 0 until (1 shl z)) for (row in 0 until (1 shl z)) {
            // Values go in the tiles table's column order, and the PNG bytes are bound as a blob
            // through the argument array.
            db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf<Any>(z, x, row, png))
        }
        db.close()
        return file
    }

    /** The assistant, as the add-map dialog starts it for format code [pickMap], with the file; returns the screen it opens. */
    private fun assistant(pickMap: Int, file: File): Intent {
        val assistant = Robolectric.buildActivity(AddMapAssistantActivity::class.java,
            Intent(app, AddMapAssistantActivity::class.java).putExtra("pickMap", pickMap).setData(Uri.fromFile(file))).setup().get()
        var next: Intent? = null
        // The started intent is popped inside the predicate and kept once it is non-null, since
        // the assistant may start the next screen after setup returns.
        assertTrue(TaskServiceSupport.waitFor { next = shadowOf(assistant).nextStartedActivity; next != null })
        return next!!
    }

    @Test
    fun pickedMbtilesFileKeepsItsZoomLevelsAndIsDrawn() {
        TaskServiceSupport.useCacheRoot(app)
        // Format code 3 with an MBTiles file is expected to open the offline-archive screen.
        val next = assistant(3, mbtiles())
        assertEquals(AddOfflineArchiveMapActivity::class.java.name, next.component!!.className)

        // the zoom levels shown and stored are the file's
        val archive = Robolectric.buildActivity(AddOfflineArchiveMapActivity::class.java, next).setup().get()
        // The zoom fields are filled after the archive is read, so the max field turning non-empty
        // marks that point.
        assertTrue("archive read", TaskServiceSupport.waitFor { archive.findViewById<EditText>(R.id.et_max_zoom).text.isNotEmpty() })
        assertEquals("0", archive.findViewById<EditText>(R.id.et_min_zoom).text.toString())
        assertEquals("2", archive.findViewById<EditText>(R.id.et_max_zoom).text.toString())
        // Waits for layout, so the check below that the fields are shown with a size does not run
        // on unmeasured views.
        TaskServiceSupport.waitFor { archive.findViewById<EditText>(R.id.et_max_zoom).width > 0 }
        for (id in listOf(R.id.et_min_zoom, R.id.et_max_zoom)) archive.findViewById<EditText>(id).run {
            assertTrue("zoom shown", isShown && width > 0 && height > 0)
        }
        archive.findViewById<EditText>(R.id.et_label).setText("My archive")
        // Menu item 1 saves, and the screen is then expected to finish.
        archive.onOptionsItemSelected(RoboMenuItem(1) as MenuItem)
        assertTrue("saved", TaskServiceSupport.waitFor { archive.isFinishing })
        val layer = LayerManager.getInstance(app).queryUserLayers(false, true).first { it.label == "My archive" }
        assertEquals(0, layer.minZoom)
        assertEquals(2, layer.maxZoom)

        // Renders at zoom 2, the highest level the file holds, so the blue tiles written above are
        // the ones drawn.
        val pixel = mapScreenPixel(app, layer.id, GeoPoint(10.0, 10.0), 2, Color.BLUE)
        // The pixel's hex value is the failure message; near does the colour comparison by its own
        // tolerance.
        assertTrue(Integer.toHexString(pixel), near(pixel, Color.BLUE))
    }

    @Test
    fun pickedMapsforgeFileIsDrawnWithTheThemeOfTheSettings() {
        TaskServiceSupport.useCacheRoot(app)
        // Format code 2 with a Mapsforge file is expected to open the rendered-map screen.
        val next = assistant(2, forestMapFile(File(tmp.root, "forest.map")))
        assertEquals(AddLocalRenderedMapActivity::class.java.name, next.component!!.className)
        val layer = TestLayers.addRenderedMap(app, next, "Forest", rotated = true)

        // drawn in the render theme's forest colour
        val forest = Color.parseColor("#8dc56c")
        // Renders at zoom 8 at the centre of tile 68, 120, the point where the test expects
        // forest.
        val pixel = mapScreenPixel(app, layer.id, tileCentre(68, 120, 8), 8, forest)
        assertTrue(Integer.toHexString(pixel), near(pixel, forest))
    }

    @Test
    fun aTextSizeChosenForAMapsforgeFileIsStoredInTheLayersRenderConfig() {
        TaskServiceSupport.useCacheRoot(app)
        val next = assistant(2, forestMapFile(File(tmp.root, "forest.map")))
        // The lambda gets the add screen before the layer is stored, so the spinner can be changed
        // there.
        val layer = TestLayers.addRenderedMap(app, next, "Large forest") { add ->
            val scale = add.findViewById<android.widget.Spinner>(R.id.sp_text_scale)
            assertEquals("1", scale.selectedItem)
            // Picks the second entry; the stored textscale expected below is 1.5.
            scale.setSelection(1)
            // the spinner reports the choice on its next layout
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        }
        // The render config is stored as JSON, and its textscale must be exactly 1.5, with no
        // delta allowed.
        assertEquals(1.5, org.json.JSONObject(layer.renderConfigJson!!).getDouble("textscale"), 0.0)
    }
}
