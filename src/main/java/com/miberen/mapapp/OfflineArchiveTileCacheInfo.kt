package com.miberen.mapapp

/**
 * An offline tile archive (e.g. an MBTiles file) shown as a layer: the [OobTileLayer] that reads
 * its tiles from a cache pack, under the name the archive import screen uses.
 */
typealias OfflineArchiveTileCacheInfo = OobTileLayer

/** A layer whose tiles come from a file the user adds (the layer reads that file format). */
typealias UserAddedLayer = MapFileFormat

/** The layer rendering its tiles from a local vector map, under the name the layer manager uses. */
typealias RenderedTileCacheLayer = LocalRenderedTiledMapLayer
