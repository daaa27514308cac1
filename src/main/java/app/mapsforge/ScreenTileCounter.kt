package app.mapsforge

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

/**
 * Helper for counting the max required tiles for 1 screen.
 */
object ScreenTileCounter {

    /**
     * Get the tiles count.
     */
    fun countTiles(ctx: Context): Int {
        val size = Point()
        val windowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(size)

        val cntX = Math.ceil(size.x.toDouble() / 256)
        val cntY = Math.ceil(size.y.toDouble() / 256)

        // One extra column and row cover partly visible tiles. For example, 1080x1920 gives
        // (5+1)*(8+1)=54.
        return ((cntX + 1.0) * (cntY + 1.0)).toInt()
    }
}
