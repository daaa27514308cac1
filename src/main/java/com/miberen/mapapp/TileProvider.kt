package com.miberen.mapapp

import android.content.Context
import app.geo.AppLog.logErrorTag
import java.io.File

/**
 * Access to the map tiles, on the sdcard, in the cache or fetch.
 *
 * @param config The configuration.
 */
class TileProvider(private val config: Config) : TileProviderBase {

  class Config(
      val ctx: Context,
      val memCacheMinSize: Int,
      val sdCardCacheRoot: File,
      val appCacheRoot: File,
      val tileLoadCallback: MapOperations)

  private val memCache = BitmapLruCache(config.memCacheMinSize)
  private val diskCache = FsProvider(memCache, config.sdCardCacheRoot, config.appCacheRoot)

  /**
   * The request queues get twice the minimum memory cache size, e.g. 20 gives 40.
   */
  private val cacheSize = config.memCacheMinSize * 2

  private val appContext = config.ctx.applicationContext

  // only started when needed
  private var sdCardProvider: MapTileRenderExecutor? = null

  // The provider for the layers which fetch the tiles from an url.
  private val downloadProvider = TileRequestQueue(appContext, memCache, config.sdCardCacheRoot, config.appCacheRoot, cacheSize)

  /**
   * The render executor is created lazily and shared by all locally rendered layers. Its thread
   * count follows the layer being requested: 4 if it supports multi-threaded rendering, otherwise
   * 1.
   */
  private fun sdProviderFor(layer: TiledMapLayer): MapTileRenderExecutor {
    val threadCount = if (layer.supportsMultiThreadedRendering()) 4 else 1
    if (sdCardProvider == null) {
      sdCardProvider = MapTileRenderExecutor(appContext, memCache, config.sdCardCacheRoot, config.appCacheRoot, cacheSize, threadCount)
    } else if (sdCardProvider!!.getThreadCount() != threadCount) {
      sdCardProvider!!.setThreadCount(threadCount)
    }
    return sdCardProvider!!
  }

  /**
   * Sources are tried in order: disk cache, local rendering, the layer's own request runnable,
   * then a plain download. Exceptions are logged and swallowed, so getTile still returns null.
   */
  private fun loadTile(ctx: Context, tile: TileFileInfo) {
    try {
      if (diskCache.storeTile(ctx, tile)) {
        diskCache.submitTileJob(tile, config.tileLoadCallback)
      } else if (tile.layer.isLocallyRendered) {
        sdProviderFor(tile.layer).requestTile(tile, config.tileLoadCallback)
      } else {
        val task: TileTask? = tile.layer.createTileRequestRunnable(tile, downloadProvider, config.tileLoadCallback)
        when {
          task != null -> downloadProvider.requestTileWithRunnable(tile, task)
          // A plain download needs both an online state and a url. Otherwise nothing is
          // requested and the tile stays missing.
          !isOffline() && tile.url != null -> downloadProvider.requestTile(tile, config.tileLoadCallback)
          else -> {
            // loading the tile would be pointless(no url, no data in the cache and we're offline)
          }
        }
      }
    } catch (e: Exception) {
      logErrorTag(e)
    }
  }

  @Synchronized
  override fun setPaused(paused: Boolean) {
    // When a render executor exists, the pause goes to it. The download queue is told otherwise.
    sdCardProvider?.cancelPendingRequests(paused) ?: downloadProvider.cancelPendingRequests(paused)
  }

  /**
   * Forwards a changed region (tile x, tile y and zoom level) to the providers.
   */
  override fun invalidateRegion(minX: Long, minY: Long, zoomLevel: Int) {
    downloadProvider.onZoomChanged(minX, minY, zoomLevel)
    sdCardProvider?.onZoomChanged(minX, minY, zoomLevel)
  }

  @Synchronized
  override fun clearMemory() {
    memCache.clear()
  }

  override fun start() {
    downloadProvider.reset()
    sdCardProvider?.reset()
  }

  /**
   * Returns the tile from the memory cache. If it is not there, loading of the tile is started.
   *
   * @return Returns the tile or `null` if not yet available.
   */
  override fun getTile(ctx: Context, tile: TileFileInfo): CachedTile? = memCache.get(tile.cacheKey) ?: loadTile(ctx, tile).let { null }

  /**
   * The same precedence as setPaused applies: the render executor, if created, wins over the
   * download queue.
   */
  override fun getPendingTiles(): Collection<RunnableFutureTask>? = sdCardProvider.let {
    if (it != null) it.getPendingRequests() else downloadProvider.getPendingRequests()
  }

  override fun getPendingRequestsCount(): Int = sdCardProvider?.getPendingRequestsCount()
      ?: downloadProvider.getPendingRequestsCount()

  override fun isOffline() = offline

  private var offline = false

  @Synchronized
  override fun setOffline(offline: Boolean) {
    // Setting the same state again is a no-op.
    if (this.offline == offline) return

    // Going offline pauses requests only while no render executor has been created.
    if (offline && (sdCardProvider == null))
      setPaused()

    this.offline = offline
  }

  @Synchronized
  override fun reset() {
    // Unlike start(), which only resets the providers, this shuts them down and drops all cached
    // bitmaps.
    downloadProvider.shutdown()
    sdCardProvider?.shutdown()
    memCache.clear()
  }

  override fun toString(): String {
    return "Default MapTileProvider"
  }
}
