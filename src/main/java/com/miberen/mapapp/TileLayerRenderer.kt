/*
 * Decides which tiles make up the current map view and paints them, reusing pooled RenderedTile
 * objects and, after a one-level zoom, filling slots with scaled bitmaps from loaded parent or
 * child tiles. Calls run in a fixed order: updateView resets per-frame state and records the zoom
 * direction, drawTile is called for each visible slot, then draw paints the placeholders, gives
 * tiles to the queued slots, draws them and records the zoom level. The pool, the draw list, the
 * pending slot list and the ancestor/descendant maps are shared by these steps.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import app.geo.ObjectPool
import app.overlay.TileFilter
import java.util.Collections
import kotlin.math.abs
import kotlin.math.max

class TileLayerRenderer(private val mapTileProvider: TileProvider, neededTiles: Int, private val zoomUsingAncestorsAndDescendants: Boolean, private val smoothFade: Boolean = false) {

    /**
     * Each new RenderedTile receives this list, and addOverlay/removeOverlay also push changes
     * into tiles already in the pool.
     */
    private val overlays by lazy { ArrayList<TileFilter>() }

    /**
     * Holds every tile created by createNewTile until recycleTiles empties it; tiles are found
     * again either by coordinates (findTile) or by not being in use (findFreeTile).
     */
    private val tilePool = ArrayList<RenderedTile>()
    private val tilesToDraw = ArrayList<RenderedTile>()

    /**
     * Information about tiles to be drawn in the current view.
     */
    private val pendingInfos = ArrayList<ScreenTileInfo>()

    /**
     * Pool of ScreenTileInfo objects to avoid allocations.
     */
    private val infoPool: ObjectPool<ScreenTileInfo> = ObjectPool(ScreenTileInfoFactory())

    /**
     * Replaced by the layer's tile size in setLayer; used as the pixel pivot for the zoom
     * placeholder scaling.
     */
    private var tileSize = 256

    private val paint = Paint()
    private val tileBorderPaint: Paint
    /**
     * Maps a screen slot to the loaded parent tiles whose bitmap will be enlarged into it;
     * ancestorInfosByTile is the reverse index, used to tell whether a parent still has slots
     * waiting.
     */
    private val tilesByAncestorInfo = HashMap<ScreenTileInfo, ArrayList<RenderedTile>>()
    private val ancestorInfosByTile = HashMap<RenderedTile, ArrayList<ScreenTileInfo>>()
    /**
     * Maps a screen slot to its loaded child tiles, at most four, to be shrunk into it.
     */
    private val tilesByDescendantInfo = HashMap<ScreenTileInfo, ArrayList<RenderedTile>>()

    private val distanceComparator = TileDistanceComparator()
    private val tileCalculator = TileMath2()

    private val tmpTile = TileMath2.Tile()
    private val tmpTiles = arrayOf(TileMath2.Tile(), TileMath2.Tile(), TileMath2.Tile(), TileMath2.Tile())
    private val tmpTileXY = IntArray(2)
    private val scaleMatrix = Matrix()

    private var doNotRequest = false
    /**
     * Set to the pool size in updateView and decremented on each reuse; obtainTile only looks for
     * a free pooled tile while it is positive.
     */
    private var pendingTiles = 0

    private var zoomingIn = false
    private var zoomingOut = false
    private var zoomDelta = 0
    private var lastZoomLevel = 0
    private var singleZoomStep = false
    private var layer: TiledMapLayer? = null
    private var overlayLayer: TiledMapLayer? = null

    private var centerTileX: Long = 0
    private var centerTileY: Long = 0

    init {
        tileBorderPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = 1f
            style = Paint.Style.STROKE
            color = 0xffcc3333.toInt()
        }
    }

    /**
     * Request to obtain a tile from the pool.
     *
     * While tiles are pending, a free tile of the pool `(!isInUse)` is reused.
     * Otherwise a new tile is created.
     *
     * @param sti `ScreenTileInfo` holding the requested tile coordinates and zoom level.
     *            Then these tile infos are used for drawing/rendering.
     * @return `RenderedTile`
     */
    private fun obtainTile(sti: ScreenTileInfo): RenderedTile {
        // A free pooled tile is repointed to the slot; if none is free or nothing is pending, a
        // new tile is created and the pool grows.
        return if (pendingTiles > 0) {
            findFreeTile()?.apply {
                setTile(sti.tx, sti.ty, sti.zoom)
                matrix.set(sti.matrix)
                --pendingTiles
            } ?: createNewTile(sti)
        } else createNewTile(sti)
    }

    private fun createNewTile(sti: ScreenTileInfo): RenderedTile {
        // setLayer must have been called first, otherwise `layer!!` throws.
        return RenderedTile(this, paint, mapTileProvider, layer!!, overlayLayer, smoothFade, overlays).apply {
            setTile(sti.tx, sti.ty, sti.zoom)
            matrix.set(sti.matrix)
            tilePool.add(this)
        }
    }

    /**
     * Render (draw) tiles.
     */
    private fun drawTiles(ctx: Context, canvas: Canvas?, tilePaint: Paint?) {
        // The comparator's center is set just before sorting, so tiles nearest the view center are
        // drawn first.
        synchronized(tilesToDraw) {
            distanceComparator.centerX = centerTileX
            distanceComparator.centerY = centerTileY
            Collections.sort(tilesToDraw, distanceComparator) // sort tiles by distance from center tile

            tilesToDraw.forEach {
                it.draw(ctx, canvas, tilePaint)
            }
        }
    }

    /**
     * Search for an existing Tile to be reused/redrawn.
     *
     * @return Returns first available tile that is no longer in use or null if none found
     */
    private fun findFreeTile(): RenderedTile? =
        tilePool.firstOrNull { !it.isInUse }

    /**
     * Searches for the `RenderedTile` to be reused/redrawn.
     * This is more like a cache lookup than searching for a free tile.
     *
     * @return Returns the first available tile that was rendered at the specified coordinates
     * or null if none found.
     */
    private fun findTile(tx: Long, ty: Long, z: Int): RenderedTile? =
        findTileInPool(tilePool, tx, ty, z)

    /**
     * Linear scan returning the first tile matching x, y and zoom.
     */
    private fun findTileInPool(pool: ArrayList<RenderedTile>, tx: Long, ty: Long, z: Int): RenderedTile? =
        pool.firstOrNull {
            it.getTileX() == tx &&
            it.getTileY() == ty &&
            it.getTile().zoom == z
        }

    private fun tryReuseAncestor(matrix: Matrix, tx: Long, ty: Long, zoom: Int): Boolean {
        // getParent fills tmpTile; the parent counts only if it is in the pool and loaded, and
        // then the slot is registered under a fresh info from infoPool.
        tileCalculator.getParent(tx, ty, zoom, tmpTile)

        var ancestor = findTile(tmpTile.tileX, tmpTile.tileY, tmpTile.zoom)
        if (ancestor != null && ancestor.isLoaded) {
            val sti = infoPool.obtain().apply {
                update(tx, ty, zoom, matrix)
            }
            registerAncestor(sti, ancestor)
            ancestor.isRendered = true
            return true
        }
        return false
    }

    private fun tryReuseDescendants(matrix: Matrix, tx: Long, ty: Long, zoom: Int): Boolean {
        // getChildren fills four children; every loaded one is registered under a single shared
        // info that is obtained only on the first hit, so a slot without loaded children takes no
        // info.
        tileCalculator.getChildren(tx, ty, zoom, tmpTiles)
        var hasDescendant = false
        var sti: ScreenTileInfo? = null

        for (ix in 0..3) {
            val child = tmpTiles[ix]
            var descendant = findTile(child.tileX, child.tileY, child.zoom)
            if (descendant != null && descendant.isLoaded) {
                if (sti == null) {
                    sti = infoPool.obtain()
                    sti?.update(tx, ty, zoom, matrix)
                }
                // The index 0..3 is decoded in drawZoomedOutTiles as column ix % 2 and row ix / 2.
                descendant.assignChildIndex(ix)
                registerDescendant(sti!!, descendant)
                descendant.isRendered = true
                hasDescendant = true
            }
        }
        return hasDescendant
    }

    private fun drawZoomedInTiles() {
        // Only the first registered parent is used. Scaling by 2 about the child's pixel offset
        // makes that child's quarter fill the tile: for indexes (1, 0) and size 256, x' = 2x - 256
        // maps parent x 128..256 to 0..256 and y' = 2y maps 0..128 to 0..256, the top-right
        // quarter. Slots whose parent has no bitmap are skipped.
        tilesByAncestorInfo.forEach { (sti, value) ->
            var ancestor = value[0]
            var source = ancestor.getBitmap()
            if (source != null) {
                var tile: RenderedTile = obtainTile(sti)
                tileCalculator.getChildIndexes(sti.tx, sti.ty, tmpTileXY)

                scaleMatrix.setScale(2.0f, 2.0f, (tmpTileXY[0] * tileSize).toFloat(), (tmpTileXY[1] * tileSize).toFloat())

                tile.canvas.drawBitmap(source, scaleMatrix, null)
                tile.isBitmapDrawn = true
                tile.matrix.set(sti.matrix)
                tile.isRendered = true
                tilesToDraw.add(tile)

                // Removes this slot from the parent's reverse list, so the next line keeps the
                // parent flagged only while other slots still wait on it.
                unregisterTile(ancestor, sti)

                // the ancestor may not have the children ready
                ancestor.isRendered = hasPendingChildren(ancestor)
            }
        }
    }

    private fun drawZoomedOutTiles() {
        tilesByDescendantInfo.forEach { (sti, descendants) ->
            var tile: RenderedTile? = null

            // One tile is obtained per slot, on the first child, and each child with a bitmap is
            // drawn into it at half size.
            tileCalculator.getChildren(sti.tx, sti.ty, sti.zoom, tmpTiles)

            descendants.forEach { descendant ->
                val childIx = descendant.getChildIndex()

                if (tile == null) {
                    tile = obtainTile(sti)
                }

                val source = descendant.getBitmap()
                source?.let {
                    val offsetX = childIx % 2
                    val offsetY = childIx / 2

                    // The pivot puts the child in its quadrant: index 3 with size 256 gives pivot
                    // (256, 256), so x' = 128 + 0.5x maps child 0..256 to 128..256, the
                    // bottom-right quarter.
                    scaleMatrix.setScale(0.5f, 0.5f, (tileSize * offsetX).toFloat(), (tileSize * offsetY).toFloat())
                    tile!!.canvas.drawBitmap(it, scaleMatrix, null)
                    tile!!.isBitmapDrawn = true
                    tile!!.matrix.set(sti.matrix)
                    tile!!.isRendered = true
                    tilesToDraw.add(tile!!)

                    descendant.isRendered = false
                }
            }
        }
    }

    private fun hasPendingChildren(ancestorTile: RenderedTile): Boolean {
        // False when the tile has no reverse list or the list is empty.
        if (!ancestorInfosByTile.containsKey(ancestorTile)) return false

        return ancestorInfosByTile[ancestorTile]?.run { this.size > 0 } ?: false
    }

    /**
     * ScreenTileInfo does not override equals or hashCode, so map keys match by identity and each
     * obtained info is its own key.
     */
    private fun registerAncestor(sti: ScreenTileInfo, tile: RenderedTile) {
        if (tilesByAncestorInfo.containsKey(sti)) {
            tilesByAncestorInfo[sti]!!.add(tile)
        } else {
            val list = ArrayList<RenderedTile>()
            list.add(tile)
            tilesByAncestorInfo[sti] = list
        }

        if (ancestorInfosByTile.containsKey(tile)) {
            ancestorInfosByTile[tile]?.add(sti)
        } else {
            val list = ArrayList<ScreenTileInfo>()
            list.add(sti)
            ancestorInfosByTile[tile] = list
        }
    }

    private fun registerDescendant(sti: ScreenTileInfo, tile: RenderedTile) {
        if (tilesByDescendantInfo.containsKey(sti)) {
            tilesByDescendantInfo[sti]?.add(tile)
        } else {
            val list = ArrayList<RenderedTile>()
            list.add(tile)
            tilesByDescendantInfo[sti] = list
        }
    }

    /**
     * Removes the slot only when the list is non-empty; the return inside run leaves the whole
     * function.
     */
    private fun unregisterTile(tile: RenderedTile, sti: ScreenTileInfo) {
        if (!ancestorInfosByTile.containsKey(tile)) return

        ancestorInfosByTile[tile]?.run {
            if (this.size > 0) {
                remove(sti)
                return
            }
        }
    }

    /**
     * Recycle all tiles and clear the tile pool.
     */
    private fun recycleTiles() = synchronized(tilePool) {
        // Runs under the tilePool lock, the same one addOverlay and removeOverlay take.
        tilePool.forEach { it.recycle() }
        tilePool.clear()
    }


    /**
     * Always null.
     */
    val source: TileSource?
        get() = null

    fun addOverlay(renderableMapViewOverlay: TileFilter) {
        overlays.add(renderableMapViewOverlay)

        synchronized(tilePool) {
            tilePool.forEach { it.addOverlay(renderableMapViewOverlay) }
        }
    }

    /**
     * Process the situation when the view is changing.
     */
    fun updateView(centerTileX: Long, centerTileY: Long, zoomLevel: Int, doNotRequestNewTiles: Boolean) {
        this.centerTileX = centerTileX
        this.centerTileY = centerTileY

        // A zoom change is recorded only when this mode is on, new tiles may be requested and the
        // level differs from lastZoomLevel, which draw sets. From 5 to 6, zoomDelta is 1, so
        // zoomingIn and singleZoomStep are set; from 5 to 7 the step is not single, so drawTile
        // skips parent/child reuse.
        if (zoomUsingAncestorsAndDescendants && !doNotRequestNewTiles && lastZoomLevel != zoomLevel) {
            zoomDelta = zoomLevel - lastZoomLevel
            zoomingIn = zoomDelta > 0
            zoomingOut = zoomDelta < 0
            singleZoomStep = abs(zoomDelta) == 1

            // Clear out outdated data.
            tilesByAncestorInfo.clear()
            ancestorInfosByTile.clear()
            tilesByDescendantInfo.clear()
        }

        doNotRequest = doNotRequestNewTiles

        tilesToDraw.clear()

        // When requests are off, the pending slots, pendingTiles and the rendered flags are left
        // as they were.
        if (doNotRequestNewTiles) return

        // Every pooled tile becomes a reuse candidate for this frame, and all infos go back to
        // infoPool.
        tilePool.forEach { it.isRendered = false }

        pendingTiles = tilePool.size
        pendingInfos.clear()
        infoPool.releaseAll()

        mapTileProvider.invalidateRegion(centerTileX, centerTileY, zoomLevel)
    }

    @Synchronized
    fun destroy() = recycleTiles()

    /**
     * An exact pool match is reused with the new matrix; otherwise, only right after a one-level
     * zoom, parents (zooming in) or children (zooming out) are tried; anything still unfound is
     * queued as a slot unless requests are off.
     */
    fun drawTile(m: Matrix, tx: Long, ty: Long, z: Int) {
        var found = false
        var pooledTile = findTile(tx, ty, z)
        if (pooledTile != null) {
            pooledTile.matrix.set(m)
            pooledTile.isRendered = true
            tilesToDraw.add(pooledTile)
            --pendingTiles
            found = true

        } else if (zoomUsingAncestorsAndDescendants && singleZoomStep) {
            if (zoomingIn) {
                found = tryReuseAncestor(m, tx, ty, z)

            } else {
                found = tryReuseDescendants(m, tx, ty, z)
            }
        }

        if (!found && !doNotRequest) {
            infoPool.obtain().apply {
                update(tx, ty, z, m)
            }.also { pendingInfos.add(it) }
        }
    }

    /**
     * Draws the tiles of the current view.
     */
    fun draw(ctx: Context, c: Canvas, p: Paint, zoomLevel: Int) {
        // Placeholders are painted once, and then the zoom flags are cleared so later frames skip
        // this until the next zoom change.
        if (singleZoomStep) {
            if (zoomingIn) {
                drawZoomedInTiles()

                tilesByAncestorInfo.clear()
                ancestorInfosByTile.clear()
            } else if (zoomingOut) {
                drawZoomedOutTiles()

                tilesByDescendantInfo.clear()
            }

            singleZoomStep = false
            zoomingOut = false
            zoomingIn = false
        }

        // Each queued slot gets a pooled or new tile, and then the full list is sorted and drawn;
        // with requests off, tilesToDraw is drawn as is, unsorted.
        if (!doNotRequest) {
            pendingInfos.forEach {
                val tile = obtainTile(it)
                tilesToDraw.add(tile)
                tile.isRendered = true
            }
            drawTiles(ctx, c, p)
        } else {
            tilesToDraw.forEach { it.draw(ctx, c, p) }
        }

        mapTileProvider.start()
        // Recorded so the next updateView can compute the zoom delta.
        lastZoomLevel = zoomLevel
    }

    /**
     * Recycles all tiles.
     */
    fun clear() = recycleTiles()

    @Synchronized
    fun setLayer(tcInfo: TiledMapLayer) {
        this.layer = tcInfo
        // Pooled tiles were built with the old layer and size, so they are recycled.
        tileSize = tcInfo.tileSize

        recycleTiles()
    }

    fun removeOverlay(renderableMapViewOverlay: TileFilter) {
        if (!overlays.isEmpty()) {
            overlays.remove(renderableMapViewOverlay)
            synchronized(tilePool) { tilePool.forEach { it.removeOverlay(renderableMapViewOverlay) } }
        }
    }

    fun setOverlayLayer(overlayLayer: TiledMapLayer?) {
        this.overlayLayer = overlayLayer
        // Each RenderedTile takes the overlay layer at creation, so the pool is recycled to pick
        // up the change.
        recycleTiles()
    }

    fun invalidate() {
        recycleTiles()
    }

    /**
     * Stores information about a tile to draw (tile x/y and zoom)
     */
    private class ScreenTileInfo {
        /**
         * The setters are private, so only update changes a slot; the matrix is copied with set,
         * so the caller may reuse its own matrix.
         */
        var tx: Long = 0
            private set
        var ty: Long = 0
            private set
        var zoom: Int = 0
            private set
        val matrix: Matrix = Matrix()

        fun update(x: Long, y: Long, z: Int, m: Matrix) {
            tx = x
            ty = y
            zoom = z
            matrix.set(m)
        }

        override fun toString(): String {
            return "tx: $tx ty: $ty z: $zoom"
        }
    }

    private class ScreenTileInfoFactory : ObjectPool.Factory<ScreenTileInfo> {
        override fun create(): ScreenTileInfo {
            return ScreenTileInfo()
        }
    }

    /**
     * Sort the tiles by distance to center tile.
     *
     * Uses the squared distance instead of the euclidean distance.
     */
    private class TileDistanceComparator : Comparator<RenderedTile> {
        var centerX: Long = 0
        var centerY: Long = 0


        /**
         * Same x, y and zoom compare equal; otherwise the squared distances from the center
         * decide, and the sign of ±max(d1, d2) gives the order. With center (10, 10), lhs (12, 10)
         * has d1 = 4 and rhs (10, 11) has d2 = 1, so 4 is returned and lhs sorts after rhs. Zoom
         * is not part of the distance.
         */
        override fun compare(lhs: RenderedTile, rhs: RenderedTile): Int =
            when {
                (lhs.getTileX() == rhs.getTileX() &&
                 lhs.getTileY() == rhs.getTileY() &&
                 lhs.getTile().zoom == rhs.getTile().zoom) -> 0
                else -> {
                    val d1 = (abs(lhs.getTileX() - centerX) * abs(lhs.getTileX() - centerX)) +
                             (abs(lhs.getTileY() - centerY) * abs(lhs.getTileY() - centerY))
                    val d2 = (abs(rhs.getTileX() - centerX) * abs(rhs.getTileX() - centerX)) +
                             (abs(rhs.getTileY() - centerY) * abs(rhs.getTileY() - centerY))
                    if (d1 == d2) 0
                    else max(d1, d2).toInt().run {
                       if (d1 > d2) this else -this
                   }
                }
            }
    }
}
