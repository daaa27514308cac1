/*
 * Renders single map tiles from a mapsforge map file into image files. The constructor opens the
 * map, fixes tiles at 256 pixels, loads the theme through initialize, and builds a renderer whose
 * tile and label caches are sized to one screen of tiles. initialize can be called again to pick
 * up a new text scale or theme. saveTile then renders with whatever theme and scale were loaded
 * last.
 */
package app.mapsforge

import android.app.Application
import android.content.Context
import app.geo.AppLog
import app.geo.getErrorMessage
import com.miberen.mapapp.AbstractDownloadTarget
import com.miberen.mapapp.ResultHandler
import java.io.File
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.labels.TileBasedLabelStore
import org.mapsforge.map.layer.renderer.DatabaseRenderer
import org.mapsforge.map.layer.renderer.RendererJob
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture

class TileRenderer(ctx: Context, mapFile: File, renderConfig: RenderConfig) : AbstractDownloadTarget() {

    private val displayModel: DisplayModel
    private val appContext = ctx.applicationContext
    private val mapDataSource: MapFile
    private val renderer: DatabaseRenderer
    private var renderTask: RenderThemeFuture? = null
    private var textScale = 1f

    // path of the render theme that was loaded last
    private var currentThemePath: String? = null

    init {
        mapDataSource = MapFile(mapFile)
        AndroidGraphicFactory.createInstance(appContext as Application)
        val graphicFactory = AndroidGraphicFactory.INSTANCE
        displayModel = DisplayModel()
        displayModel.setFixedTileSize(256)
        // Runs after displayModel is set, because the theme is loaded against it; it does not use
        // renderer, which is assigned only below.
        initialize(appContext, renderConfig)
        val tilesCnt = ScreenTileCounter.countTiles(appContext)
        val tileStore = TileStore(tilesCnt)
        val labelStore = TileBasedLabelStore(tilesCnt)

        renderer = DatabaseRenderer(mapDataSource, graphicFactory, tileStore, labelStore, true, true, null)
    }

    private fun createThemeSource(ctx: Context, renderThemePath: String): XmlRenderTheme {
        return AssetRenderTheme(ctx, "", renderThemePath)
    }

    override fun initialize(ctx: Context, config: ResultHandler?) {
        // A config that is not a RenderConfig throws here, outside the try, so the error reaches
        // the caller rather than the target.
        config as RenderConfig

        textScale = config.textScale

        try {
            val renderThemeInfo = config.themeInfo
            // Only the path is compared, so a changed asset flag or resource directory with the
            // same path keeps the old theme.
            if (renderThemeInfo.themeFilePath != currentThemePath) {
                val renderThemeSource = if (renderThemeInfo.isAssetTheme) {
                    createThemeSource(ctx, renderThemeInfo.themeFilePath)
                } else {
                    ExternalRenderTheme(File(renderThemeInfo.themeFilePath))
                }

                val rt = RenderThemeFuture(AndroidGraphicFactory.INSTANCE, renderThemeSource, displayModel)
                // Runs the theme parse on the calling thread before the task is stored for render
                // jobs.
                rt.run()
                renderTask = rt
                currentThemePath = renderThemeInfo.themeFilePath
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            // Reported through the target only if one is set; the previous theme and path stay in
            // place.
            getTarget()?.onFailure(e.getErrorMessage(ctx))
        }
    }

    /**
     * Serialized so the shared renderer and its caches handle one job at a time.
     */
    @Synchronized
    override fun saveTile(tileX: Long, tileY: Long, zoomLevel: Int, outFile: File): Boolean {
        // Coordinates must fit an Int and the zoom a Byte; the 256 matches the fixed tile size on
        // displayModel.
        val tile = Tile(tileX.toInt(), tileY.toInt(), zoomLevel.toByte(), 256)
        // Tiles outside the map file's area return false and no file is written.
        if (mapDataSource.supportsTile(tile)) {
            // Output goes to a temporary file that replaces outFile only after compression
            // finishes.
            val tempFile = getTempFile(outFile)
            try {
                val mtj = RendererJob(tile, mapDataSource, renderTask, displayModel, textScale, false, false)
                // A null bitmap returns false before any file is opened.
                val bmp = renderer.executeJob(mtj) ?: return false
                tempFile.outputStream().use {
                    bmp.compress(it)
                }
                AppLog.logMessage("rendered tile: $tile")
                AppLog.logMessage("         file: ${outFile.absolutePath}")
                tempFile.renameTo(outFile)
                return true
            } catch (e: Exception) {
                // make sure the tile is deleted if an error occurs
                outFile.delete()
                tempFile.delete()
                // The error is logged and swallowed, so the caller sees only false.
                AppLog.logError(e)
            }
        }

        return false
    }
}
