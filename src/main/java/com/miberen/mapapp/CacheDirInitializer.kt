/*
 * Abstract hook that prepares a cache root directory using an Android Context.
 */
package com.miberen.mapapp

import android.content.Context
import java.io.File

abstract class CacheDirInitializer {
    abstract fun initCacheDir(ctx: Context, cacheRootDir: File)
}
