package com.miberen.mapapp

import java.io.File

abstract class AbstractDownloadTarget : TileExporter {

    private var target: ResultHandler.Listener? = null

    protected fun getTarget(): ResultHandler.Listener? {
        return target
    }

    /**
     * The temporary file sits beside outFile with ".dwn" appended, e.g. "map.mbtiles" becomes
     * "map.mbtiles.dwn".
     */
    protected fun getTempFile(outFile: File) = File(outFile.parentFile, "${outFile.name}.dwn")
}
