package app.mapsforge

import android.app.Application
import android.content.Context
import app.geo.AppLog
import app.geo.getErrorMessage
import com.miberen.mapapp.AbstractDownloadTarget
import com.miberen.mapapp.ResultHandler
import java.io.File

class TileRenderer(ctx: Context, mapFile: File, renderConfig: RenderConfig) : AbstractDownloadTarget() {

    private val graphicFactory: u5.a_2
    private val appContext = ctx.applicationContext
    private val mapDataSource: o5.a_2
    private val renderer: t5.c_2
    private var renderTask: a6.r_2? = null
    private var textScale = 1f

    // path of the render theme that was loaded last
    private var currentThemePath: String? = null

    init {
        mapDataSource = w5.d_2(mapFile)
        // The cast throws if the application context is not an Application.
        n5.d_2.m(appContext as Application)
        val dcm = n5.d_2.c
        graphicFactory = u5.a_2()
        graphicFactory.f(256)
        // The theme must be loaded before tiles are rendered, because saveTile uses renderTask.
        initialize(appContext, renderConfig)
        val tilesCnt = ScreenTileCounter.countTiles(appContext)
        val tileStore = TileStore(tilesCnt)
        val workerPool = r5.a_2(tilesCnt)

        renderer = t5.c_2(mapDataSource, dcm, tileStore, workerPool, true, true, null)
    }

    private fun createThemeSource(ctx: Context, renderThemePath: String): y5.e_2 {
        return AssetRenderTheme(ctx, "", renderThemePath)
    }

    override fun initialize(ctx: Context, config: ResultHandler) {
        config as RenderConfig

        textScale = config.textScale

        try {
            val renderThemeInfo = config.themeInfo
            // The theme is reloaded only when the path changes. A change to other fields alone
            // does not reload it, but textScale is always taken.
            if (renderThemeInfo.themeFilePath != currentThemePath) {
                val renderThemeSource = if (renderThemeInfo.isAssetTheme) {
                    createThemeSource(ctx, renderThemeInfo.themeFilePath)
                } else {
                    y5.a_2(File(renderThemeInfo.themeFilePath))
                }

                val rt = a6.r_2(n5.d_2.c, renderThemeSource, graphicFactory)
                rt.run()
                renderTask = rt
                currentThemePath = renderThemeInfo.themeFilePath
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            target?.onFailure(getErrorMessage(e, ctx))
        }
    }

    /**
     * Only one tile is rendered at a time per instance.
     */
    @Synchronized
    override fun saveTile(tileX: Long, tileY: Long, zoomLevel: Int, outFile: File): Boolean {
        val tile = l5.h_2(tileX.toInt(), tileY.toInt(), zoomLevel.toByte(), 256)
        if (mapDataSource.f(tile)) {
            // The image goes to a temp file and is then renamed, so outFile is not left holding a
            // partially written image.
            val tempFile = getTempFile(outFile)
            try {
                val mtj = t5.g_2(tile, mapDataSource, renderTask, graphicFactory, textScale, false, false)
                val bmp = renderer.q(mtj) ?: return false
                tempFile.outputStream().use {
                    bmp.d(it)
                }
                AppLog.logMessage("rendered tile: $tile")
                AppLog.logMessage("         file: ${outFile.absolutePath}")
                tempFile.renameTo(outFile)
                return true
            } catch (e: Exception) {
                // make sure the tile is deleted if an error occurs
                outFile.delete()
                tempFile.delete()
                AppLog.logError(e)
            }
        }

        return false
    }
}
