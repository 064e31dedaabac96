/*
 * Fetches map tile images by x/y/z over HTTP on the IO dispatcher and decodes them into Compose
 * bitmaps. It keeps up to 64 decoded tiles in one shared in-memory LRU cache, keyed by zoom, x and
 * y.
 */
package vip.goldclaw.clawdesk.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal object AmapTiles {
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
    private val cache = LruCache<String, ImageBitmap>(64)
    
    /**
     * mod keeps the host number in 1..4 even for negative sums; for example, x=5 and y=6 give 11
     * mod 4 = 3, so host 4.
     */
    fun url(x: Int, y: Int, z: Int): String {
        // Spread tiles over the four mirror hosts, picked from the tile coordinates
        val s = (x + y).mod(4) + 1
        return "https://webrd0$s.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=8&x=$x&y=$y&z=$z"
    }
    
    suspend fun tile(x: Int, y: Int, z: Int): ImageBitmap? {
        val key = "$z/$x/$y"
        // A cache hit returns at once, without switching threads or going to the network.
        cache.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            // Non-success responses, missing bodies, undecodable bytes and thrown network errors
            // all yield null. Null is never cached, so a later call tries again.
            runCatching {
                client.newCall(Request.Builder().url(url(x, y, z)).header("User-Agent", "GoldClaw-Android").build()).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val bytes = response.body?.bytes() ?: return@runCatching null
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }
            }.getOrNull()?.also { cache.put(key, it) }
        }
    }
}
