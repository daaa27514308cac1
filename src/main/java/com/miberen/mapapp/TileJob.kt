package com.miberen.mapapp

/**
 * Base for tile jobs.
 */
abstract class TileJob(tile: TileFileInfo) : TileTask(tile) {

    /**
     * Called in order to process the requested job.
     */
    abstract fun process(provider: FsProvider, listener: IndexedItemListener)

}
