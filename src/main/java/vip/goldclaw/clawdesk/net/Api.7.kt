package vip.goldclaw.clawdesk.net

import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import vip.goldclaw.clawdesk.ReplyOptions
import vip.goldclaw.clawdesk.cards.CardJson

object Api {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)    // per-call timeouts for sync; 0 = none for streams
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // ── SSE STREAMING SPEECH ───────────────────────

    /** Stream TTS for `text`, delivering each chunk as raw 24 kHz mono
     *  s16le PCM bytes via `onAudio` as it arrives. Every yielded chunk is an
     *  even number of bytes (one s16 sample = 2 bytes); no WAV header.
     *  Uses `/api/tts/speech` (the raw-PCM SSE endpoint).
     *  Runs on the CALLER's thread and BLOCKS until the stream finishes or
     *  errors — never call from the main thread. Throws `ApiError` on HTTP
     *  error or stream error event. */
    fun streamSpeech(text: String, onCall: (Call) -> Unit, voiceId: String = "", speed: Double = 1.0, session: FollowupSession? = null, onAudio: (ByteArray) -> Unit) {
        // The session is captured once so the retry after a refresh goes to the same session.
        val requestSession = session ?: captureRequestSession()
        val body = JSONObject().put("text", text).put("stream", true).put("speed", speed)
        if (voiceId.isNotEmpty()) body.put("voice_id", voiceId)

        // Longer read timeout for a streaming response, which can go quiet
        // for a while before emitting a burst.
        val streamClient = client.newBuilder().readTimeout(70, TimeUnit.SECONDS).build()
        // A new Call is built on every attempt because an executed Call cannot run again; `onCall`
        // sees each one so the caller can cancel whichever is live.
        fun execute(): Response {
            val call = streamClient.newCall(buildSessionRequest(requestSession, "POST", "/api/tts/speech", body, true))
            onCall(call)
            return call.execute()
        }
        // Only one refresh-and-retry: a second 401 falls through to the error branch below and is
        // thrown with code 401.
        var response = execute()
        if (response.code == 401) {
            response.close()
            if (!refreshSession(requestSession)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            response = execute()
        }
        response.use { resp ->
            if (!resp.isSuccessful || resp.header("content-type")?.contains("text/event-stream") != true) {
                val raw = resp.body?.string() ?: ""
                val err = runCatching { JSONObject(raw).optJSONObject("error") }.getOrNull()
                throw ApiError(resp.code, err?.let { str(it, "code") }.orEmpty().ifEmpty { "TTS_FAILED" }, (err?.let { str(it, "message") } ?: "").ifEmpty { "暂时无法朗读，请重试" })
            }
            val source = resp.body?.source() ?: throw ApiError(502, "TTS_INTERRUPTED", "朗读中断，请重试")
            // Audio is rejected until a matching `format` event has arrived; audio before any
            // format throws TTS_FORMAT.
            var formatValidated = false
            while (true) {
                val line = source.readUtf8Line() ?: break
                // Blank lines, comments and `event:` lines are skipped; only `data:` payloads
                // carry events.
                if (!line.startsWith("data:")) continue
                val event = runCatching { JSONObject(line.removePrefix("data:").trim()) }.getOrNull() ?: continue
                // Unknown event types fall through and are ignored.
                when (val type = event.optString("type") ?: continue) {
                    // A non-matching format event invalidates any earlier one.
                    "format" -> formatValidated = event.optInt("sample_rate") == 24000 && event.optInt("channels") == 1 && event.optString("encoding") == "pcm_s16le"
                    "audio" -> {
                        val bytes = runCatching { Base64.getDecoder().decode(event.optString("audio")) }.getOrNull()
                        // An odd byte count would split an s16 sample, e.g. 5 bytes is 2.5
                        // samples.
                        if (!formatValidated || bytes == null || bytes.isEmpty() || bytes.size % 2 != 0) throw ApiError(502, "TTS_FORMAT", "朗读音频格式异常")
                        onAudio(bytes)
                    }
                    "error" -> throw ApiError(502, "TTS_INTERRUPTED", "朗读中断，请重试")
                    "done" -> return
                }
            }
            // Reaching end of stream without a `done` event counts as an interruption.
            throw ApiError(502, "TTS_INTERRUPTED", "朗读中断，请重试")
        }
    }

    // ── SPEECH (ASR) ───────────────────────────────

    /** Upload a WAV for transcription. Blocking — call off main. */
    fun transcribe(wav: ByteArray, session: FollowupSession? = null): String {
        val requestSession = session ?: captureRequestSession()
        var resp = client.newCall(buildTranscribeRequest(wav, requestSession)).execute()
        if (resp.code == 401) {
            resp.close()
            if (!refreshSession(requestSession)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            resp = client.newCall(buildTranscribeRequest(wav, requestSession)).execute()
        }
        // The body is read inside `use` so the response is closed before parsing.
        val (text, code) = resp.use { (it.body?.string() ?: "") to it.code }
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (code !in 200..299) {
            val err = json?.optJSONObject("error")
            throw ApiError(code, err?.let { str(it, "code") }.orEmpty().ifEmpty { "ASR_FAILED" }, (err?.let { str(it, "message") } ?: "").ifEmpty { "识别失败($code)" })
        }
        // A 2xx reply without `data.text` yields an empty string.
        return json?.optJSONObject("data")?.let { str(it, "text") }.orEmpty()
    }

    private fun buildTranscribeRequest(wav: ByteArray, session: FollowupSession): Request {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "speech.wav", wav.toRequestBody("audio/wav".toMediaType())).build()
        return buildSessionBodyRequest(session, "POST", "/api/asr/transcribe", body)
    }

    // ── PLAN (subscription + wallet) ───────────────

    /** `GET /api/subscriptions/current` + `GET /api/wallet`, merged. */
    fun plan(): Plan {
        val subscription = request("GET", "/api/subscriptions/current").optJSONObject("subscription")
        val wallet = request("GET", "/api/wallet").optJSONObject("wallet")
        // `available_credits` may come as a number or a numeric string; `optDouble` gives NaN for
        // a missing or non-numeric value, so the string is parsed next, else 0.0.
        val credits = wallet?.let { it.optDouble("available_credits").takeIf { d -> !d.isNaN() } ?: str(it, "available_credits").toDoubleOrNull() } ?: 0.0
        return Plan(
            subscription?.let { strOrNull(it, "plan_name") }, subscription?.let { strOrNull(it, "status") }, subscription?.let { strOrNull(it, "ends_at") },
            credits, subscription?.let { strOrNull(it, "plan_id") }, wallet?.let { strOrNull(it, "credit_cycle_ends_at") }
        )
    }

    // ── FILES ──────────────────────────────────────

    /** Upload one file via multipart `POST /api/files`. Field name `file`. */
    fun uploadFile(name: String, mime: String?, bytes: ByteArray, session: FollowupSession? = null): UploadedFile {
        val requestSession = session ?: captureRequestSession()
        // The name goes into the multipart Content-Disposition header, so quotes and line breaks
        // are neutralised, e.g. `a"b.txt` becomes `a_b.txt`.
        val safe = name.replace('"', '_').replace("\r", "").replace("\n", "")
        var response = client.newCall(buildUploadRequest(safe, bytes, mime, requestSession)).execute()
        if (response.code == 401) {
            response.close()
            if (!refreshSession(requestSession)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            response = client.newCall(buildUploadRequest(safe, bytes, mime, requestSession)).execute()
        }
        val (text, code) = response.use { (it.body?.string() ?: "") to it.code }
        val json = runCatching { JSONObject(text) }.getOrNull()
        val f = json?.optJSONObject("data")?.optJSONObject("file")
        // A 2xx reply without `data.file` is still an upload failure.
        if (code !in 200..299 || f == null) {
            val err = json?.optJSONObject("error")
            throw ApiError(code, (err?.let { str(it, "code") } ?: "").ifEmpty { "UPLOAD_FAILED" }, (err?.let { str(it, "message") } ?: "").ifEmpty { "上传失败($code)" })
        }
        // A missing or zero size becomes null; an empty `original_name` falls back to the
        // sanitised name.
        return UploadedFile(str(f, "id"), str(f, "original_name").ifEmpty { safe }, f.optLong("size_bytes").takeIf { it > 0 })
    }

    private fun buildUploadRequest(name: String, bytes: ByteArray, mime: String?, session: FollowupSession): Request {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody((mime ?: "application/octet-stream").toMediaType())).build()
        return buildSessionBodyRequest(session, "POST", "/api/files", body)
    }

    internal fun parseFollowup(j: JSONObject): Followup {
        // A supplement under `presentation` wins over a top-level one.
        val supplement = j.optJSONObject("presentation")?.optJSONObject("supplement") ?: j.optJSONObject("supplement")
        return Followup(
            str(j, "id"), str(j, "client_id"), str(j, "conversation_id"), str(j, "after_task_id"), strOrNull(j, "task_id"), str(j, "message"),
            (j.optJSONArray("file_ids") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) } },
            str(j, "state").ifEmpty { str(j, "status") },
            supplement?.let { strOrNull(it, "mode") },
            supplement?.let { strOrNull(it, "label") },
            CardJson.int_(j.opt("queue_rank")), j.opt("steer_returned") == true, strOrNull(j, "updated_at")
        )
    }

    /**
     * A null input yields null rather than an empty queue; `steer_ready` counts only when it is
     * boolean true.
     */
    internal fun parseFollowupQueue(j: JSONObject?) = j?.let { FollowupQueue(CardJson.int_(it.opt("version")), strOrNull(it, "active_task_id"), it.opt("steer_ready") == true) }

    internal fun parseReplyOptions(value: Any?): List<String> {
        val raw = value as? JSONArray ?: return emptyList()
        // Non-string entries are dropped before sanitising.
        return ReplyOptions.sanitize((0 until raw.length()).mapNotNull { raw.opt(it) as? String })
    }

    class FollowupSession internal constructor(internal val baseUrl: String, internal val revision: Long)
}
