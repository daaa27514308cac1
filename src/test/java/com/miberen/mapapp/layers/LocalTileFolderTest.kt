/*
 * Builds a z/x/y folder with one tile at zoom 3 and one at zoom 4, then walks the add-local-cache
 * screen. The browse button starts the file picker, and the picker's answer is fed back with
 * receiveResult. The scan then fills the zoom fields and enables the test button, and menu item 1
 * saves. The saved layer is looked up by label among the layer manager's user layers.
 */
package com.miberen.mapapp.layers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import app.layers.LayerManager
import com.miberen.mapapp.AddLocalCacheLayerFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.util.FileBrowseActivity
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
 * A local z/x/y tile folder is picked, scanned, previewed and stored as a layer.
 */
@RunWith(RobolectricTestRunner::class)
class LocalTileFolderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun pickedTileFolderBecomesALayer() {
        TaskServiceSupport.useCacheRoot(ApplicationProvider.getApplicationContext())
        val folder = tmp.newFolder("mytiles")
        // Writes 3/4/5.png and 4/4/5.png of ten zero bytes each, so the lowest and highest zoom
        // folders are 3 and 4, the values checked below.
        for (z in 3..4) File(folder, "$z/4/5.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }

        val activity = Robolectric.buildActivity(AddLocalCacheLayerFragmentActivity::class.java).setup().get()
        TaskServiceSupport.waitFor { true }

        // Browse opens the folder picker; its result is the folder
        activity.findViewById<Button>(R.id.bt_browse).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FileBrowseActivity::class.java.name, pick.intent.component!!.className)
        // receiveResult hands the folder, as a file URI, to the activity's result handling, the
        // way the picker's answer would arrive.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))

        // the scan finds the zoom range; the test shows the preview
        val test = activity.findViewById<Button>(R.id.bt_test)
        // Waiting for the test button to be enabled puts the zoom checks after the scan; read
        // earlier, the fields could still be empty.
        assertTrue("folder scanned", TaskServiceSupport.waitFor { test.isEnabled })
        assertEquals("3", activity.findViewById<EditText>(R.id.et_min_zoom).text.toString())
        assertEquals("4", activity.findViewById<EditText>(R.id.et_max_zoom).text.toString())
        activity.findViewById<EditText>(R.id.et_layer_name).setText("My tiles")
        test.performClick()

        // save
        activity.onOptionsItemSelected(RoboMenuItem(1))
        // The screen is expected to close itself once the layer is saved.
        assertTrue(activity.isFinishing)
        // queryUserLayers is called with the same flags as in the MBTiles import test, and the
        // layer is matched by the name typed above.
        assertNotNull(LayerManager.getInstance(activity).queryUserLayers(false, true).firstOrNull { it.label == "My tiles" })
    }
}
