/*
 * Fetches release metadata and the package over OkHttp with redirects disabled, bridging OkHttp's
 * asynchronous callbacks into suspending calls. latest reads at most 16 KiB of metadata and parses
 * it. download fetches the package from the metadata URL's folder into a temporary file, then
 * renames it to a versioned APK. Both reject any response that is not 200 or whose final URL
 * differs from the requested one.
 */
package vip.goldclaw.clawdesk.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class UpdateRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES)
        .build(),
    /** The release metadata address; the package is fetched from the same folder. */
    private val metadataUrl: String = AppRelease.METADATA_URL,
) : UpdateSource {
    /**
     * Cancelling the coroutine cancels the call. A result produced after cancellation is dropped,
     * and if it is a File it is deleted so no orphan package stays in the cache.
     */
    private suspend fun <T> request(url: String, timeout: Long, consume: (Response) -> T): T =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(Request.Builder().url(url)
                .header("Cache-Control", "no-cache").build())
            // This per-call timeout replaces the client's five-minute call timeout for this
            // request.
            call.timeout().timeout(timeout, TimeUnit.SECONDS)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    // isActive guards against resuming a continuation that was already cancelled.
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val result = response.use { consume(it) }
                        continuation.resume(result) {
                            if (result is File) result.delete()
                        }
                    } catch (error: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
                }
            })
        }

    override suspend fun latest(): AppRelease = request(metadataUrl, 25) { response ->
        require(response.code == 200 &&
            response.request.url.toString() == metadataUrl) {
            "暂时无法获取版本信息"
        }
        val source = requireNotNull(response.body).byteStream()
        val body = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        // Read at most one byte past the limit so oversized metadata is detected.
        while (body.size() <= 16 * 1024) {
            // The bytes requested shrink as the limit nears; e.g. with 16,000 bytes read, the next
            // read asks for at most 385.
            val size = source.read(buffer, 0, minOf(buffer.size, 16 * 1024 + 1 - body.size()))
            if (size < 0) break
            body.write(buffer, 0, size)
        }
        val bytes = body.toByteArray()
        require(bytes.size <= 16 * 1024) { "版本信息过大" }
        AppRelease.parse(bytes.toString(Charsets.UTF_8))
    }

    override suspend fun download(release: AppRelease, directory: File, onBytes: (Long) -> Unit): File {
        withContext(Dispatchers.IO) {
            directory.mkdirs()
            require(directory.isDirectory) { "无法创建下载目录" }
        }
        // Captured here because the OkHttp callback runs outside the coroutine; ensureActive
        // against it aborts the copy once the download is cancelled.
        val current = currentCoroutineContext()
        val url = metadataUrl.substringBeforeLast('/') + "/" + release.fileName
        return request(url, 300) { response ->
            val existing = File.createTempFile("update-", ".part", directory)
            val replacement = File(directory, "update-${release.versionCode}-${System.nanoTime()}.apk")
            try {
                require(response.code == 200 && response.request.url.toString() == url) {
                    "下载失败，请稍后重试"
                }
                val body = requireNotNull(response.body)
                // An unknown length (-1) is accepted; a declared length must equal sizeBytes.
                require(body.contentLength() == -1L ||
                    body.contentLength() == release.sizeBytes) { "安装包长度不匹配" }
                body.byteStream().use { input ->
                    copyVerifiedApk(input, existing, release) {
                        current.ensureActive()
                        onBytes(it)
                    }
                }
                current.ensureActive()
                // The rename is the last step, so a versioned .apk name appears only after the
                // copy completes while the job is still active. Any failure deletes the .part
                // file.
                require(existing.renameTo(replacement)) { "无法保存安装包" }
            } catch (error: Throwable) {
                existing.delete()
                throw error
            }
            existing.delete()
            replacement
        }
    }
}
