/*
 * Map layer for MBTiles files. initialize opens the file given by a CachePackConfig as a read-only
 * SQLite database and reads its metadata. From that metadata it sets the layer bounds. Tile access
 * is separate: openMapFile builds an MbTilesTileSource straight from the file.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import mbtiles.MBTilesMetadata

/**
 * A map layer to handle layers with MbTiles data.
 */
abstract class MbTilesLayer : OobTileLayer(), MapFileFormat {

    protected var database: SQLiteDatabase? = null
        private set

    private var dbInfo: MBTilesMetadata? = null

    /**
     * These initializers run at construction, when dbInfo is still null, so both zoom values start
     * at 0.
     */
    override var minZoom: Int = dbInfo?.minZoom ?: 0
    override var maxZoom: Int = dbInfo?.maxZoom ?: 0

    override fun getSupportedExtensions() = arrayOf(".mbtiles")

    private val typeName = "MBTiles"

    override fun getFormatName(): String = typeName

    override fun initialize(
        ctx: Context,
        initConfig: TiledMapLayer.LayerParams,
        messages: MessageCollector?
    ) {
        super.initialize(ctx, initConfig, messages)
        // Only a CachePackConfig leads to a database being opened; with any other config, database
        // and dbInfo stay null.
        if (initConfig is OobTileLayer.CachePackConfig) {
            val cachePackPath = initConfig.cachePackPath
            if (cachePackPath != null) {
                val dbFile = File(cachePackPath)
                // A missing file is reported and the database is left unopened, since openDatabase
                // throws for a file that does not exist.
                if (!dbFile.exists()) {
                    messages?.addError(
                        ctx.getString(R.string.error_occurred),
                        "The give file does not exist!"
                    )
                    return
                }

                // The database is opened read-only, so this layer only reads tiles and metadata.
                database = SQLiteDatabase.openDatabase(
                    dbFile.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                )
                dbInfo = MBTilesMetadata(database!!)
                // Bounds stored in the metadata are preferred; only when they are missing are they
                // computed from the data. The result is set as both overrideBounds and bounds.
                val bounds = dbInfo!!.readBounds() ?: dbInfo!!.computeBounds()
                overrideBounds = bounds
                this.bounds = bounds

            } else {
                messages?.addError(
                    ctx.getString(R.string.error_occurred),
                    "The file is null"
                )
            }
        }
    }

    override fun openMapFile(ctx: Context, mapFile: File, projectionRegistry: ProjTransformer): TileSourceBase {
        return MbTilesTileSource(mapFile)
    }
}
