package vip.goldclaw.clawdesk.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap

/**
 * Map-card tiles by Web-Mercator index, from [AmapTiles]. Columns wrap round the world; rows
 * outside the map give null.
 */
internal object OsmTileCache {
    /** While true no tile is fetched and null is returned (tests and the start set it). */
    @Volatile var offline = false

    suspend fun getBitmap(zoom: Int, x: Int, y: Int): Bitmap? {
        val n = 1 shl zoom
        if (y !in 0 until n) return null
        if (offline) return null
        return AmapTiles.tile(x.mod(n), y, zoom)?.asAndroidBitmap()
    }
}
