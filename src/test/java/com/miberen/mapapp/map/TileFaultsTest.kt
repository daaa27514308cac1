/*
 * Runs three failure cases under Robolectric: a tile request that a local stub server cannot
 * answer, a cached tile file whose bytes are not an image, and a file-cache layer pointed at a
 * folder that was never created. Each test builds its own temporary root folder, bitmap cache and
 * layer, so no state carries from one test to the next. Tile results arrive through a listener
 * callback into a blocking queue, which the test polls with a timeout before checking the cache
 * and the files on disk.
 */
package com.miberen.mapapp.map

import android.app.Application
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.miberen.mapapp.BitmapLruCache
import com.miberen.mapapp.FileCacheLayer
import com.miberen.mapapp.FsProvider
import com.miberen.mapapp.IndexedItemListener
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.TileFileInfo
import com.miberen.mapapp.TileRequestQueue
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.stub.LocalTileServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Failures on the tile paths: a server error, a corrupt cached tile, a missing tile folder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class TileFaultsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val ctx: Context
        get() = RuntimeEnvironment.getApplication()

    /**
     * Collects each reported item index in order; add throws if more than 8 arrive before the test
     * polls them.
     */
    private class Results : IndexedItemListener {
        // A blocking queue lets the test wait on poll for a callback from another thread; poll
        // returns null after its timeout, and the assertEquals then fails.
        val states = ArrayBlockingQueue<Int>(8)
        override fun onItemUpdated(itemIndex: Int, tileFileInfo: TileFileInfo) {
            states.add(itemIndex)
        }
    }

    /**
     * The cache name given here becomes the folder under tilecache/ that the tests check; no
     * listener or message collector is passed.
     */
    private fun layer(url: String?, cacheName: String) = TiledMapLayer().apply {
        initialize(ctx, TiledMapLayer.LayerParams(url, "t", cacheName, ".png", 0, 18), null)
    }

    @Test
    fun serverErrorIsReportedAndNothingIsCached() {
        val server = LocalTileServer().start()
        try {
            val root = tmp.newFolder("root")
            val cache = BitmapLruCache(4)
            val queue = TileRequestQueue(ctx, cache, root, tmp.newFolder("app"), 8)
            // The last constructor argument becomes the first folder of the cached path, so this
            // tile's file is tilecache/Missing/2/1/1.png.
            val tile = TileFileInfo(layer(server.baseUrl + "/missing/", "Missing"), 1, 1, 2)
            val results = Results()
            queue.requestTile(tile, results)
            // The test expects a reported value of 4 when the server cannot supply the tile.
            assertEquals(4, results.states.poll(10, TimeUnit.SECONDS))
            assertNull(cache.get(tile.cacheKey))
            assertFalse(File(root, "tilecache/Missing/2/1/1.png").exists())
            // Neither the finished tile nor its .dwn download file may be left behind after the
            // failure.
            assertFalse(File(root, "tilecache/Missing/2/1/1.png.dwn").exists())
        } finally {
            server.stop()
        }
    }

    @Test
    fun corruptCachedTileIsDeleted() {
        val root = tmp.newFolder("root")
        val cache = BitmapLruCache(4)
        val fs = FsProvider(cache, root, tmp.newFolder("app"))
        val tile = TileFileInfo(layer("http://127.0.0.1:9/", "Broken"), 0, 0, 1)
        val file = File(root, "tilecache/Broken/1/0/0.png")
        file.parentFile!!.mkdirs()
        file.writeText("not an image")
        // The test requires storeTile to return true for the hand-written file before the job is
        // submitted.
        assertTrue(fs.storeTile(ctx, tile))
        val results = Results()
        fs.submitTileJob(tile, results)
        // Here the job reports 1, and afterwards the unreadable file must be gone and nothing
        // cached under its key.
        assertEquals(1, results.states.poll(10, TimeUnit.SECONDS))
        assertFalse("corrupt tile deleted", file.exists())
        assertNull(cache.get(tile.cacheKey))
    }

    @Test
    fun missingTileFolderIsReported() {
        val layer = FileCacheLayer()
        val mc = MessageCollector()
        // The cache path lies under tmp.root but is never created, so initialization must record
        // an error whose text says the path does not exist.
        layer.initialize(ctx, TiledMapLayer.LayerParams("", "gone", File(tmp.root, "gone").absolutePath, ".png", 0, 5), mc)
        assertTrue(mc.hasErrors())
        assertTrue(mc.buildMessage().contains("does not exist"))
    }
}
