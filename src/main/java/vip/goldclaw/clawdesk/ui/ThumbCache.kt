package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vip.goldclaw.clawdesk.net.Api

/**
 * THUMBNAIL LOADER — small previews for media files.
 *
 * Fetches the server-side thumbnail (?w=EDGE), keeps it in a memory LRU and
 * on disk, and reuses it across open/close.
 * Failures are remembered briefly so a bad file isn't re-downloaded in a loop.
 */
object ThumbCache {
    /** Requested thumbnail edge in px. */
    private const val EDGE = 480

    /** How long a failed key stays in the negative cache before a retry. */
    private const val FAILURE_TTL_MS = 10 * 60 * 1000L

    // ~32 MB of raw pixels.
    private val memory = object : LruCache<String, ImageBitmap>(32 * 1024 * 1024) {
        // Four bytes per pixel; a 480×480 bitmap counts 921,600 bytes, so about 36 of them fit in
        // 32 MB.
        override fun sizeOf(key: String, value: ImageBitmap): Int =
            value.width * value.height * 4
    }

    /** key -> failure timestamp (ms). Expires so transient errors auto-recover. */
    private val failed = ConcurrentHashMap<String, Long>()

    /** Same key scheme for memory + disk. */
    fun key(area: String, f: Api.RemoteFile): String = "$area|${f.id}|${f.createdAt ?: ""}|$EDGE"

    fun peek(key: String): ImageBitmap? = memory.get(key)

    /**
     * True if this key failed recently (within [FAILURE_TTL_MS]). Expired entries
     * return false, so a retry is attempted.
     */
    fun isFailed(key: String): Boolean {
        val at = failed[key] ?: return false
        return System.currentTimeMillis() - at < FAILURE_TTL_MS
    }

    private fun markFailed(key: String) {
        failed[key] = System.currentTimeMillis()
    }

    /**
     * Path to request: the server-provided thumbnailPath when present, otherwise
     * a thumbnail URL for media files. Null for non-media files.
     */
    fun requestPath(area: String, f: Api.RemoteFile): String? {
        val base = f.thumbnailPath
            ?: if (f.folder.isMedia) {
                "/api/files/$area/${Api.encodePathSegment(f.id)}/thumbnail"
            } else {
                return null
            }
        return "$base?w=$EDGE"
    }

    /** Load (memory → disk → network). Returns null without throwing on error. */
    suspend fun load(context: Context, area: String, f: Api.RemoteFile): ImageBitmap? =
        withContext(Dispatchers.IO) {
            val key = key(area, f)
            memory.get(key)?.let { return@withContext it }
            if (isFailed(key)) return@withContext null
            val path = requestPath(area, f) ?: run {
                // Non-media files are marked failed too, so repeat calls return at isFailed until
                // the TTL passes.
                markFailed(key)
                return@withContext null
            }

            val dir = File(context.cacheDir, "thumbs").apply { mkdirs() }
            // Hashing the key gives a fixed-length hex file name, whatever characters the key
            // holds.
            val local = File(dir, sha1(key) + ".jpg")
            try {
                // A zero-length file counts as missing, so an empty leftover is fetched again.
                if (!local.exists() || local.length() == 0L) {
                    // Downloading into a .part file means an interrupted transfer never leaves a
                    // file under the final name.
                    val tmp = File.createTempFile(local.name, ".part", dir)
                    try {
                        Api.downloadPath(path, tmp)
                        // If renaming fails, copy then delete the temp file so the cache file still
                        // ends up complete.
                        if (!tmp.renameTo(local)) {
                            tmp.copyTo(local, overwrite = true); tmp.delete()
                        }
                    } finally {
                        tmp.delete()
                    }
                }
                val bm = BitmapFactory.decodeFile(local.path)?.asImageBitmap()
                    ?: run {
                        // An undecodable file is removed, so the retry after the TTL downloads it
                        // again.
                        local.delete()
                        markFailed(key)
                        return@withContext null
                    }
                memory.put(key, bm)
                failed.remove(key) // success — clear any prior failure record
                bm
            } catch (_: Exception) {
                local.delete()
                markFailed(key)
                null
            }
        }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
