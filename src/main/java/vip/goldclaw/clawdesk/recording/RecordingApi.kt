/*
 * Talks to the recording endpoints, where each small call builds a path and an optional JSON or
 * raw body and goes through send(). send() issues the request via Api.rawRequest and passes the
 * status and text to decode(). decode() returns the data object on success. Otherwise it throws
 * RecordingApiError carrying the server's code, message, recording id and missing-part list, while
 * an IOException becomes status 0 with code NETWORK. upload() instead streams a multipart body
 * from a file through MultipartFileBody, reporting progress and polling a cancel callback while
 * writing.
 */
package vip.goldclaw.clawdesk.recording

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import org.json.JSONObject
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * live 会议录音 REST 客户端(`/api/recordings`)。
 */
object RecordingApi {
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val OCTET = "application/octet-stream".toMediaType()

    /**
     * Success needs a 2xx status and parsable JSON whose success flag is absent or true. For
     * example, 200 with success false goes to the error path and, lacking an error object, throws
     * REQUEST_FAILED.
     */
    internal fun decode(status: Int, text: String): JSONObject {
        val json = runCatching { JSONObject(text) }.getOrNull()
        val ok = status in 200..299 && (json != null && json.optBoolean("success", true))
        if (ok) return json?.optJSONObject("data") ?: JSONObject()
        // A 2xx body that is not JSON gets its own code, kept apart from server-reported errors.
        if (status in 200..299 && json == null) {
            throw RecordingApiError(status, "BAD_RESPONSE", "响应无法解析($status)")
        }
        val err = json?.optJSONObject("error")
        val details = err?.optJSONObject("details")
        val missing = details?.optJSONArray("missing")?.let { arr ->
            (0 until arr.length()).mapNotNull { (arr.opt(it) as? Number)?.toInt() }
        }
        // When the server gave no code, status 0 is treated as a transport failure.
        val code = err?.strOrNull("code") ?: if (status == 0) "NETWORK" else "REQUEST_FAILED"
        val message = err?.strOrNull("message") ?: "请求失败($status)"
        throw RecordingApiError(
            status, code, message, details?.strOrNull("recording_id"), missing,
        )
    }

    private fun send(
        method: String,
        path: String,
        json: JSONObject? = null,
        raw: ByteArray? = null,
        timeoutSeconds: Long = 30L,
        token: String? = null,   // null = 当前 token
        base: String? = null,    // null = 当前生效基址
    ): JSONObject =
        try {
            val result = Api.rawRequest(
                method, path,
                body = {
                    when {
                        // Raw bytes win if both raw and json are given.
                        raw != null -> raw.toRequestBody(OCTET)
                        json != null -> json.toString().toRequestBody(JSON)
                        // 无 body:GET 不携带;其余方法发空 JSON 对象
                        method == "GET" -> null
                        else -> "{}".toRequestBody(JSON)
                    }
                },
                timeoutSeconds = timeoutSeconds, explicitToken = token, explicitBase = base,
            )
            decode(result.status, result.text)
        } catch (err: ApiError) {
            // The status and code from ApiError are kept as they are.
            throw RecordingApiError(err.status, err.code, err.message)
        } catch (err: java.io.IOException) {
            // Status 0 here is what RecordingApiError.isTransport checks for.
            throw RecordingApiError(0, "NETWORK", "网络不通:" + (err.message ?: err.javaClass.simpleName))
        }

    fun settings(): LiveRecSettings =
        LiveRecSettings.parse(send("GET", "/api/recordings/settings"))

    /**
     * version is sent only when non-null; otherwise the body is an empty object.
     */
    fun acceptConsent(version: String?) {
        val body = JSONObject()
        version?.let { body.put("version", it) }
        send("POST", "/api/recordings/consent", body)
    }

    fun list(): List<LiveRecDTO> =
        LiveRecDTO.parseList(send("GET", "/api/recordings?offset=0&limit=20"))

    fun start(requestKey: String, conversationId: String?, input: String): LiveRecDTO {
        val body = JSONObject()
        body.put("request_key", requestKey)
        conversationId?.let { body.put("conversation_id", it) }
        body.put("input", input)
        return LiveRecDTO.parse(send("POST", "/api/recordings/live", body))
    }

    fun putPart(
        id: String, seq: Int, data: ByteArray, sinceRev: Int?,
        token: String? = null, base: String? = null, timeoutSeconds: Long = 30L,
    ): LiveState {
        val query = when {
            // since_rev is added only when given, so a null value sends the request without it.
            sinceRev != null -> "?since_rev=$sinceRev"
            else -> ""
        }
        return LiveState.parse(
            send(
                "PUT", "/api/recordings/${enc(id)}/parts/$seq$query",
                raw = data, timeoutSeconds = timeoutSeconds,
                token = token, base = base,
            ),
        )
    }

    fun live(id: String, sinceRev: Int?): LiveState {
        val query = when {
            sinceRev != null -> "?since_rev=$sinceRev"
            else -> ""
        }
        return LiveState.parse(send("GET", "/api/recordings/${enc(id)}/live$query"))
    }

    fun finish(
        id: String, lastSeq: Int, force: Boolean,
        token: String? = null, base: String? = null, timeoutSeconds: Long = 30L,
    ): LiveRecDTO =
        LiveRecDTO.parse(
            send(
                "POST", "/api/recordings/${enc(id)}/finish",
                JSONObject().put("last_seq", lastSeq).put("force", force),
                timeoutSeconds = timeoutSeconds,
                token = token, base = base,
            ),
        )

    fun detail(id: String): LiveRecDTO =
        LiveRecDTO.parse(send("GET", "/api/recordings/${enc(id)}"))

    fun cancel(id: String) {
        send("POST", "/api/recordings/${enc(id)}/cancel", JSONObject())
    }

    private fun enc(id: String): String = Api.encodePathSegment(id)

    // ── 上传 ──────────────────────────────────────────────────────────────

    /**
     * 上传可发送快照(`POST /api/recordings`,multipart)。可取消:写出 body
     * 时轮询 [cancelled],取消后抛 CancellationException 以中止上传。
     */
    fun upload(
        file: File,
        fileName: String,
        mime: String,
        requestKey: String,
        recordedAtMs: Long?,
        hotwords: String?,
        cancelled: () -> Boolean,
        onProgress: (Double) -> Unit,
    ): LiveRecDTO {
        // A random UUID makes the boundary unlikely to occur inside the file bytes.
        val boundary = "clawdesk-rec-" + UUID.randomUUID().toString()
        val fields = RecordingUploadPlan.fields(requestKey, recordedAtMs, hotwords)
        // Wrapped in a lambda so that each invocation builds a fresh body object for rawRequest.
        val bodyFactory = {
            MultipartFileBody(
                boundary = boundary,
                fields = fields,
                file = file,
                fileName = RecordingUploadPlan.safeFileName(fileName),
                mime = mime,
                cancelled = cancelled,
                onProgress = onProgress,
            )
        }
        return try {
            val result = Api.rawRequest(
                "POST", "/api/recordings",
                body = bodyFactory,
                timeoutSeconds = 3600L,
            )
            LiveRecDTO.parse(decode(result.status, result.text))
        } catch (err: ApiError) {
            throw RecordingApiError(err.status, err.code, err.message)
        } catch (err: java.io.IOException) {
            // writeTo signals cancellation by throwing IOException. So a failure seen while
            // cancelled() is true becomes a CancellationException; otherwise it is reported as a
            // network error.
            if (cancelled()) throw CancellationException("上传已取消")
            throw RecordingApiError(0, "NETWORK", "网络不通:" + (err.message ?: err.javaClass.simpleName))
        }
    }

    /** 把 multipart 组装出的字节全量取出(不走真实网络)。 */
    internal fun multipartPreview(
        boundary: String,
        fields: List<Pair<String, String>>,
        file: File,
        fileName: String,
        mime: String,
    ): ByteArray {
        val buf = Buffer()
        // A cancel callback that always returns false and a no-op progress listener let the body
        // be written straight into an in-memory buffer.
        MultipartFileBody(boundary, fields, file, fileName, mime, { false }, {}).writeTo(buf)
        return buf.readByteArray()
    }

    /**
     * 流式 multipart body:文本字段 + `file` part(从文件流式读),边读边
     * 报进度并轮询取消(取消抛 IOException 中止上传)。
     */
    class MultipartFileBody(
        private val boundary: String,
        private val fields: List<Pair<String, String>>,
        private val file: File,
        private val fileName: String,
        private val mime: String,
        private val cancelled: () -> Boolean,
        private val onProgress: (Double) -> Unit,
    ) : RequestBody() {
        private val head: ByteArray
        private val tail: ByteArray

        /**
         * The text fields and the file part header are serialised once, so contentLength() can be
         * computed without touching the sink; tail closes the final boundary.
         */
        init {
            val fieldStr = StringBuilder()
            for ((k, v) in fields) {
                fieldStr.append("--").append(boundary).append("\r\n")
                fieldStr.append("Content-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n")
                fieldStr.append(v).append("\r\n")
            }
            val headStr = StringBuilder(fieldStr.toString())
            headStr.append("--").append(boundary).append("\r\n")
            headStr.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\n")
            headStr.append("Content-Type: ").append(mime).append("\r\n\r\n")
            head = headStr.toString().toByteArray(Charsets.UTF_8)
            tail = ("\r\n--" + boundary + "--\r\n").toByteArray(Charsets.UTF_8)
        }

        override fun contentType() = "multipart/form-data; boundary=$boundary".toMediaType()
        /**
         * The file size is read on every call, so the declared length matches what writeTo sends
         * only while the file keeps the same size.
         */
        override fun contentLength() = head.size.toLong() + file.length() + tail.size.toLong()

        override fun writeTo(sink: BufferedSink) {
            // Clamped to at least 1 to avoid dividing by zero.
            val total = contentLength().toDouble().coerceAtLeast(1.0)
            sink.write(head)
            var written = head.size.toLong()
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                var lastTick = 0L
                while (true) {
                    // Checked before every read of up to 64 KiB, so cancelling takes effect within
                    // one chunk.
                    if (cancelled()) throw java.io.IOException("上传已取消")
                    val n = input.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    written += n
                    val now = System.currentTimeMillis()
                    // Limits progress to one report per 150 ms; lastTick starts at 0, so the first
                    // chunk reports at once. With a 200-byte head, a 1 000 000-byte file and a
                    // 50-byte tail, after 65 536 file bytes the fraction is 65 736 / 1 000 250,
                    // about 0.066.
                    if (now - lastTick >= 150) {
                        lastTick = now
                        onProgress((written.toDouble() / total).coerceIn(0.0, 1.0))
                    }
                }
            }
            sink.write(tail)
            // 1.0 is always sent after the tail, even if the last throttled report was lower.
            onProgress(1.0)
        }
    }
}
