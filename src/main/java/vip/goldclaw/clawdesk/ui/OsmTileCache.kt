package vip.goldclaw.clawdesk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Map-card tiles by Web-Mercator index, kept in memory for the life of the process. Columns wrap
 * round the world; rows outside the map give null. Tiles come from [AmapTiles.url].
 */
internal object OsmTileCache {
    /** While true no tile is fetched, only tiles already held are returned (tests and the start set it). */
    @Volatile var offline = false

    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
    private val cache = LruCache<String, Bitmap>(64)

    suspend fun getBitmap(zoom: Int, x: Int, y: Int): Bitmap? {
        val n = 1 shl zoom
        if (y !in 0 until n) return null
        val key = "$zoom/${x.mod(n)}/$y"
        cache.get(key)?.let { return it }
        if (offline) return null
        // A failed fetch is not cached, so the tile is tried again next time.
        return withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder().url(AmapTiles.url(x.mod(n), y, zoom)).header("User-Agent", "GoldClaw-Android").build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val bytes = response.body?.bytes() ?: return@runCatching null
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }.getOrNull()?.also { cache.put(key, it) }
        }
    }
}
