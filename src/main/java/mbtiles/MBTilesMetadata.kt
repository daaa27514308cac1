package mbtiles

import android.database.sqlite.SQLiteDatabase
import app.track.BoundingBox
import java.io.File
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.pow

/**
 * The metadata table of an MBTiles file (name, type, version, description, format, bounds,
 * minzoom, maxzoom) and the extent of the tiles it holds.
 */
class MBTilesMetadata private constructor(db: SQLiteDatabase, close: Boolean) {

    constructor(db: SQLiteDatabase) : this(db, false)

    /** Opens the file read-only and reads its metadata. */
    constructor(file: File) : this(SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY), true)

    private val values = HashMap<String, String>()

    val name: String?
    val type: String?
    val version: String?
    val description: String?
    val format: String?
    /** The bounds as written in the metadata: "west,south,east,north". */
    val bounds: String?
    val minZoom: Int
    val maxZoom: Int
    val tileSize: Int
    /** The bounds from the metadata, null if none or unreadable. */
    val bbox: BoundingBox?
    /** The extent of the tiles at the highest zoom level stored. */
    val tilesBBox: BoundingBox?

    val defaultBbox: BoundingBox
        get() = BoundingBox(85.0, 180.0, -85.0, -180.0)

    init {
        try {
        db.rawQuery("SELECT name, value FROM metadata", null).use { c ->
            while (c.moveToNext()) {
                val k = c.getString(0) ?: continue
                values[k.lowercase()] = c.getString(1) ?: ""
            }
        }
        name = values["name"]
        type = values["type"]
        version = values["version"]
        description = values["description"]
        format = values["format"]
        bounds = values["bounds"]
        bbox = parseBounds(bounds)

        var minZ = values["minzoom"]?.toIntOrNull()
        var maxZ = values["maxzoom"]?.toIntOrNull()
        if (minZ == null || maxZ == null) {
            db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) {
                    if (minZ == null) minZ = c.getInt(0)
                    if (maxZ == null) maxZ = c.getInt(1)
                }
            }
        }
        minZoom = minZ ?: 0
        maxZoom = maxZ ?: 0
        tileSize = values["tilesize"]?.toIntOrNull() ?: 256
        tilesBBox = readTilesBBox(db, maxZoom)
        } finally {
            if (close) db.close()
        }
    }

    fun readBounds(): BoundingBox? = bbox

    fun computeBounds(): BoundingBox = tilesBBox ?: defaultBbox

    companion object {

        private fun parseBounds(s: String?): BoundingBox? {
            val p = s?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() } ?: return null
            if (p.size != 4) return null
            // west, south, east, north
            return BoundingBox(p[3], p[2], p[1], p[0])
        }

        private fun readTilesBBox(db: SQLiteDatabase, zoom: Int): BoundingBox? {
            db.rawQuery(
                "SELECT MIN(tile_column), MAX(tile_column), MIN(tile_row), MAX(tile_row) FROM tiles WHERE zoom_level=?",
                arrayOf(zoom.toString())
            ).use { c ->
                if (!c.moveToFirst() || c.isNull(0)) return null
                val n = 2.0.pow(zoom)
                val minX = c.getLong(0)
                val maxX = c.getLong(1)
                // rows are in TMS order: row 0 is the southernmost
                val minY = (n - 1 - c.getLong(3)).toLong()
                val maxY = (n - 1 - c.getLong(2)).toLong()
                val west = minX / n * 360.0 - 180.0
                val east = (maxX + 1) / n * 360.0 - 180.0
                return BoundingBox(tileYToLat(minY, n), east, tileYToLat(maxY + 1, n), west)
            }
        }

        private fun tileYToLat(y: Long, n: Double): Double =
            Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / n))) - PI / 2)
    }
}
