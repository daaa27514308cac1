package com.miberen.mapapp

import java.io.File

abstract class AbstractDownloadTarget : TileExporter {

    private var target: ResultHandler.Listener? = null

    protected fun getTarget(): ResultHandler.Listener? {
        return target
    }

    /**
     * The temporary file sits beside outFile with ".dwn" appended, e.g. "map.mbtiles" becomes
     * "map.mbtiles.dwn"; the folder is made when it is missing (a tile's z/x folder).
     */
    protected fun getTempFile(outFile: File) = File(outFile.parentFile?.apply { mkdirs() }, "${outFile.name}.dwn")
}
