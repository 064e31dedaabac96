/*
 * Loads every tile of the x0..x1 by y0..y1 grid at once. Each loaded bitmap goes into tiles, and
 * the success flags come back in x-major order.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.fetchStaticAmapTiles(
    x0: Int, x1: Int, y0: Int, y1: Int, n: Int, zoom: Int,
    tiles: SnapshotStateMap<Pair<Int, Int>, ImageBitmap>,
): List<Boolean> = (x0..x1).flatMap { x -> (y0..y1).map { x to it } }.map { (x, y) ->
    async {
        // Rows outside 0 until n give false. Columns wrap, so with n=4, x=-1 loads column 3 but is
        // stored under key (-1, y).
        val bmp = if (y in 0 until n) AmapTiles.tile(x.mod(n), y, zoom) else null
        if (bmp != null) tiles[x to y] = bmp
        bmp != null
    }
}.awaitAll()
