package com.miberen.mapapp

/**
 * Helper class for commen tile math tasks.
 *
 */
class TileMath {

    fun latToPixelY(latitude: Double, zoom: Int, tileSize: Int): Double {
        val sinLatitude = Math.sin(latitude * 0.017453292519943295)
        // Web Mercator. The first constant converts degrees to radians, and 12.566370614359172 is
        // 4π. The Long shift avoids Int overflow at high zoom. Example: tileSize 256 at zoom 2
        // gives a 1024 px world, and latitude 0 maps to 512.
        return (0.5 - Math.log((1.0 + sinLatitude) / (1.0 - sinLatitude)) / 12.566370614359172) * (tileSize.toLong() shl zoom)
    }

    fun pixelYToLat(pixelY: Double, zoom: Int, tileSize: Int) =
        90 - 360 * Math.atan(Math.exp(-(0.5 - pixelY / (tileSize.toLong() shl zoom)) * 6.283185307179586)) / Math.PI

    fun lonToPixelX(longitude: Double, zoomLevel: Int, tileSize: Int) =
        (longitude + 180) / 360 * (tileSize.toLong() shl zoomLevel)

    fun pixelXToLon(pixelX: Double, zoom: Int, tileSize: Int) =
        -360 * (-pixelX / (tileSize.toLong() shl zoom) + 0.5)

    fun latToTileY(latitude: Double, zoom: Int, tileSize: Int, keepInBounds: Boolean = true) =
        pixelYToTileY(latToPixelY(latitude, zoom, tileSize), zoom, tileSize, keepInBounds)

    fun lonToTileX(longitude: Double, zoom: Int, tileSize: Int, keepInBounds: Boolean = true) =
        pixelXToTileX(
            lonToPixelX(longitude, zoom, tileSize),
            zoom,
            tileSize,
            keepInBounds = keepInBounds
        )

    /**
     * Converts a pixel y coordinate into a tile y coordinate.
     *
     * @param pixelY The pixelY value to be converted.
     * @param zoom The zoom level.
     * @param tileSize The size of the tile.
     * @param keepInBounds If `true`, the tile coords are kept witin valid bounds.
     */
    fun pixelYToTileY(pixelY: Double, zoom: Int, tileSize: Int, keepInBounds: Boolean): Long {
        var tileY = pixelY / tileSize

        if (keepInBounds) {
            // Clamped to 0..2^zoom-1, so zoom 3 never yields more than 7.
            tileY = Math.min(Math.max(tileY, 0.0), Math.pow(2.0, zoom.toDouble()) - 1)
        } else if (tileY < 0) tileY--
        return tileY.toLong()
    }

    /**
     * Converts a pixel x coordinate into a tile x coordinate.
     *
     * @param pixelX The pixelX value to be converted.
     * @param zoom The zoom level.
     * @param tileSize The size of the tile.
     * @param keepInBounds If `true`, the tile coords are kept witin valid bounds.
     */
    fun pixelXToTileX(pixelX: Double, zoom: Int, tileSize: Int, keepInBounds: Boolean): Long {
        var tileX = pixelX / tileSize

        if (keepInBounds) {
            tileX = Math.min(Math.max(tileX, 0.0), Math.pow(2.0, zoom.toDouble()) - 1)
        } else if (tileX < 0) {
            tileX--
        }
        return tileX.toLong()
    }

    /**
     * Derive the latitude from the tile coordinates and the zoom level.
     *
     * @param tileY The Y tile coordinate
     * @param zoom The zoom level.
     * @param tileSize The tile size.
     */
    fun tileYToLat(tileY: Long, zoom: Int, tileSize: Int) =
        pixelYToLat((tileY * tileSize).toDouble(), zoom, tileSize)

    /**
     * Derive the longitude from the tile coordinates and the zoom level.
     *
     * @param tileX The X tile coordinate
     * @param zoom The zoom level.
     * @param tileSize The tile size.
     */
    fun tileXToLon(tileX: Long, zoom: Int, tileSize: Int) =
        pixelXToLon((tileX * tileSize).toDouble(), zoom, tileSize)

    /**
     * Derive the tile coordinates from latitude and longitude values.
     *
     * @param latitude The latitude value.
     * @param longitude The longitude value.
     * @param zoom The zoom level.
     * @param tileSize The size of the tiles.
     * @param reuse The LongArray to reuse. Needs to be a array of size 2 with [0] being the tile x and [1] being the tile y.
     *
     */
    fun latLonToTiles(latitude: Double, longitude: Double, zoom: Int, tileSize: Int, reuse: LongArray) {
        reuse[0] = lonToTileX(longitude, zoom, tileSize)
        reuse[1] = latToTileY(latitude, zoom, tileSize)
    }

    /**
     * Derive latitude and longitude values from the tile coordinates and the zoom level.
     *
     * @param tileX The X tile coordinate
     * @param tileY The Y tile coordinate
     * @param zoom The zoom level.
     * @param tileSize The size of the tile.
     * @param reuse The DoubleArray to reuse. Must be of size 2 with [0] being latitude and [1] being longitude.
     */
    fun tilesToLatLon(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoubleArray) {
        // The order here is [0] latitude and [1] longitude, the reverse of latLonToTiles.
        reuse[1] = tileXToLon(tileX, zoom, tileSize)
        reuse[0] = tileYToLat(tileY, zoom, tileSize)
    }

    /**
     * Calculate meters per pixel.
     *
     * @param latitude The latitude number
     * @param zoomLevel The zoom level.
     * @param tileSize The tile size.
     * @param baseScale The base scale of the map. Is 1f by default.
     */
    fun metersPerPixel(latitude: Double, zoomLevel: Int, tileSize: Int, baseScale: Float = 1f) =
        // 4.007501668557849E7 is the earth circumference at the equator in meters
        Math.cos(latitude * 0.017453292519943295) * 4.007501668557849E7 / ((tileSize.toLong() shl zoomLevel) * baseScale)

}
