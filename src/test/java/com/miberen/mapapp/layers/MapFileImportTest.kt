package com.miberen.mapapp.layers

import android.content.Intent
import com.miberen.mapapp.map.mbtilesFile
import android.net.Uri
import android.view.MenuItem
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import app.layers.LayerManager
import com.miberen.mapapp.AddOfflineArchiveMapActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.wizard.AddMapAssistantActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/**
 * An MBTiles file picked in the add-map assistant opens the offline-archive screen, which stores
 * it as a layer.
 */
@RunWith(RobolectricTestRunner::class)
class MapFileImportTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun mbtiles(): File {
        val file = File(tmp.root, "one.mbtiles")
        val db = mbtilesFile(file, "one", 1, 1, "-180,-85,180,85")
        db.execSQL("INSERT INTO tiles VALUES (1, 0, 0, ?)", arrayOf<Any>(ByteArray(10)))
        db.close()
        return file
    }

    @Test
    fun pickedMbtilesFileIsStoredAsALayer() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        TaskServiceSupport.useCacheRoot(app)
        val file = mbtiles()

        // the assistant, as the add-map dialog starts it for MBTiles (format code 3), with the file
        val assistant = Robolectric.buildActivity(AddMapAssistantActivity::class.java,
            Intent(app, AddMapAssistantActivity::class.java).putExtra("pickMap", 3).setData(Uri.fromFile(file))).setup().get()
        var next: Intent? = null
        assertTrue(TaskServiceSupport.waitFor { next = shadowOf(assistant).nextStartedActivity; next != null })
        assertEquals(AddOfflineArchiveMapActivity::class.java.name, next!!.component!!.className)

        val archive = Robolectric.buildActivity(AddOfflineArchiveMapActivity::class.java, next).setup().get()
        assertTrue("archive read", TaskServiceSupport.waitFor { archive.findViewById<EditText>(R.id.et_max_zoom).text.isNotEmpty() })
        archive.findViewById<EditText>(R.id.et_label).setText("My archive")
        archive.onOptionsItemSelected(RoboMenuItem(1) as MenuItem)
        assertTrue("saved", TaskServiceSupport.waitFor { archive.isFinishing })
        assertNotNull(LayerManager.getInstance(app).queryUserLayers(false, true).firstOrNull { it.label == "My archive" })
    }
}
