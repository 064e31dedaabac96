/*
 * Stand-in for the product's backend; the agent/model is NOT rebuilt. Voice:
 *   - speech (TTS) is made by Debian's `espeak-ng` from the text (voice and speed from the request), resampled
 *     to 24 kHz mono s16le and streamed as SSE (format, audio…, done); the preview is a WAV of the same;
 *   - there is no recogniser: a "transcript" describes the audio received in words, its duration and level,
 *     e.g. "一段 2.4 秒的语音,音量中等" (empty when it is all silence);
 *   - the call WebSocket (/api/voice/session) cuts utterances with an energy gate, sends that transcript,
 *     then the reply of the rule in Chat.kt as captions and espeak-ng audio, and stores both as a turn.
 */
package vip.goldclaw.clawdesk.stubserver

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.Executors
import kotlin.math.log10
import kotlin.math.sqrt

/** The voices: id -> (espeak-ng voice, name, gender, description). */
private val VOICES = linkedMapOf(
    "cmn-m" to listOf("cmn", "普通话·男声", "male", "eSpeak NG 普通话"),
    "cmn-f" to listOf("cmn+f3", "普通话·女声", "female", "eSpeak NG 普通话(女声变体)"),
    "yue-m" to listOf("yue", "粤语·男声", "male", "eSpeak NG 粤语"),
    "en-f" to listOf("en+f2", "English·女声", "female", "eSpeak NG English"),
)
private const val DEFAULT_VOICE = "cmn-f"

/** PCM s16le mono of a WAV file: (sample rate, samples). */
internal fun wavPcm(b: ByteArray): Pair<Int, ShortArray>? {
    if (b.size < 12 || String(b, 0, 4, Charsets.ISO_8859_1) != "RIFF") return null
    val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    var pos = 12; var rate = 16000; var channels = 1
    while (pos + 8 <= b.size) {
        val id = String(b, pos, 4, Charsets.ISO_8859_1); val len = bb.getInt(pos + 4)
        if (id == "fmt ") { channels = bb.getShort(pos + 10).toInt(); rate = bb.getInt(pos + 12) }
        if (id == "data") {
            val end = if (len < 0 || pos + 8 + len > b.size) b.size else pos + 8 + len
            val n = (end - pos - 8) / 2 / channels.coerceAtLeast(1)
            return rate to ShortArray(n) { bb.getShort(pos + 8 + it * 2 * channels) }
        }
        pos += 8 + len + (len and 1)
    }
    return null
}

internal fun pcmSamples(b: ByteArray): ShortArray {
    val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    return ShortArray(b.size / 2) { bb.getShort(it * 2) }
}

internal fun samplesPcm(s: ShortArray): ByteArray {
    val bb = ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    s.forEach { bb.putShort(it) }
    return bb.array()
}

internal fun wavBytes(pcm: ByteArray, rate: Int): ByteArray {
    val bb = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
    bb.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).put(pcm)
    return bb.array()
}

private fun rms(s: ShortArray, from: Int = 0, to: Int = s.size): Double {
    if (to <= from) return 0.0
    var sum = 0.0; for (i in from until to) sum += s[i].toDouble() * s[i]
    return sqrt(sum / (to - from))
}

/** The transcript rule: the audio's duration and level in words; "" when it is silence. */
internal fun describeAudio(s: ShortArray, rate: Int): String {
    val level = rms(s)
    if (s.isEmpty() || level < 100) return ""
    val db = 20 * log10(level / 32768.0)
    val loud = when { db < -40 -> "很轻"; db < -26 -> "较轻"; db < -14 -> "中等"; else -> "很响" }
    return "一段 ${"%.1f".format(s.size.toDouble() / rate)} 秒的语音,音量$loud"
}

/** Speech for [text] by espeak-ng, as 24 kHz mono s16le samples. */
internal fun espeak(text: String, voiceId: String?, speed: Double): ShortArray {
    val voice = VOICES[voiceId ?: DEFAULT_VOICE]?.get(0) ?: throw ApiFail(400, "VOICE_NOT_FOUND", "没有这个音色:$voiceId")
    val p = try {
        ProcessBuilder("espeak-ng", "--stdout", "--stdin", "-v", voice, "-s", (175 * speed.coerceIn(0.5, 2.0)).toInt().toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    } catch (e: java.io.IOException) { throw ApiFail(503, "TTS_UNAVAILABLE", "朗读服务不可用(没有 espeak-ng)") }
    p.outputStream.use { it.write(text.toByteArray()) }
    val wav = p.inputStream.use { it.readBytes() }; p.waitFor()
    val (rate, s) = wavPcm(wav) ?: throw ApiFail(502, "TTS_FAILED", "朗读失败")
    if (rate == 24000) return s
    val n = (s.size.toLong() * 24000 / rate).toInt()
    return ShortArray(n) { i ->
        val x = i.toDouble() * rate / 24000; val a = x.toInt().coerceAtMost(s.size - 1); val f = x - a
        (s[a] * (1 - f) + s[(a + 1).coerceAtMost(s.size - 1)] * f).toInt().toShort()
    }
}

private fun voicesJson(): org.json.JSONArray = StubServer.arr(VOICES.map { (id, v) ->
    JSONObject().put("id", id).put("name", v[1]).put("gender", v[2]).put("description", v[3])
})

internal fun StubServer.voiceRoutes() {
    on("POST", "/api/tts/speech") { req ->
        val text = req.str("text").trim()
        if (text.isEmpty()) throw ApiFail(400, "VALIDATION_ERROR", "没有要朗读的文字")
        if (text.length > 2000) throw ApiFail(413, "TEXT_TOO_LONG", "文字太长")
        val voice = req.str("voice_id").ifEmpty { req.me.extra["voice"] as? String }
        val speed = req.json.optDouble("speed", 1.0).takeIf { !it.isNaN() } ?: 1.0
        Later {
            val pcm = samplesPcm(espeak(text, voice, speed))
            val sb = StringBuilder("data: " + JSONObject().put("type", "format").put("sample_rate", 24000).put("channels", 1).put("encoding", "pcm_s16le") + "\n\n")
            var off = 0
            while (off < pcm.size) {
                val end = minOf(pcm.size, off + 24000)          // half a second a frame
                sb.append("data: ").append(JSONObject().put("type", "audio").put("audio", Base64.getEncoder().encodeToString(pcm.copyOfRange(off, end)))).append("\n\n")
                off = end
            }
            sb.append("data: ").append(JSONObject().put("type", "done")).append("\n\n")
            MockResponse().setHeader("Content-Type", "text/event-stream; charset=utf-8").setBody(sb.toString())
        }
    }
    on("GET", "/api/tts/voices") { _ -> JSONObject().put("voices", voicesJson()).put("default_voice", DEFAULT_VOICE) }
    on("GET", "/api/voice/voices") { req ->
        JSONObject().put("voices", voicesJson()).put("default_voice", DEFAULT_VOICE)
            .put("current_voice", req.me.extra["voice"] as? String ?: JSONObject.NULL).put("engine", "espeak-ng")
            .put("step_consent_required", req.me.aiConsentVersion != AI_CONSENT_VERSION)
    }
    on("POST", "/api/voice/preferences") { req ->
        val id = req.need("voice_id")
        if (id !in VOICES) throw ApiFail(400, "VOICE_NOT_FOUND", "没有这个音色:$id")
        req.me.extra["voice"] = id
        JSONObject().put("current_voice", id)
    }
    on("POST", "/api/voice/preview") { req ->
        val id = req.str("voice_id").ifEmpty { DEFAULT_VOICE }
        val name = VOICES[id]?.get(1) ?: throw ApiFail(400, "VOICE_NOT_FOUND", "没有这个音色:$id")
        Later {
            val s = espeak("你好,我是$name。", id, 1.0)
            StubServer.bytes(wavBytes(samplesPcm(s.copyOf(minOf(s.size, 24000 * 15))), 24000), "audio/wav")
        }
    }
    on("POST", "/api/asr/transcribe") { req ->
        val (_, _, bytes) = multipartFile(req) ?: throw ApiFail(400, "VALIDATION_ERROR", "缺少 file")
        val (rate, s) = wavPcm(bytes) ?: throw ApiFail(415, "UNSUPPORTED_AUDIO", "只接受 WAV")
        if (s.size > rate * 240) throw ApiFail(413, "AUDIO_TOO_LONG", "语音超过 240 秒")
        JSONObject().put("text", describeAudio(s, rate))
    }
    on("GET", "/api/asr/stream") { _ -> MockResponse().withWebSocketUpgrade(AsrSession()) }
    on("GET", "/api/voice/session") { req -> MockResponse().withWebSocketUpgrade(CallSession(this, req.me)) }
}

/** Hold-to-talk dictation: PCM 16 kHz in, partial every second of audio, final on "stop". */
private class AsrSession : WebSocketListener() {
    private val audio = ByteArrayOutputStream()
    private var lastPartial = 0
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        audio.write(bytes.toByteArray())
        val seconds = audio.size() / 32000
        if (seconds > lastPartial) {
            lastPartial = seconds
            describeAudio(pcmSamples(audio.toByteArray()), 16000).takeIf { it.isNotEmpty() }?.let {
                webSocket.send(JSONObject().put("type", "partial").put("text", it).toString())
            }
        }
    }
    override fun onMessage(webSocket: WebSocket, text: String) {
        when (runCatching { JSONObject(text).optString("type") }.getOrNull()) {
            "stop" -> webSocket.send(JSONObject().put("type", "final").put("text", describeAudio(pcmSamples(audio.toByteArray()), 16000)).toString())
            "cancel" -> webSocket.close(1000, "cancelled")
            else -> webSocket.send(JSONObject().put("type", "error").put("message", "未知消息").toString())
        }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
}

/** A voice call: energy-gated utterances -> transcript -> the reply rule, spoken by espeak-ng. */
private class CallSession(val server: StubServer, val user: User) : WebSocketListener() {
    private val worker = Executors.newSingleThreadExecutor()
    private var conversationId: String? = null
    private var voiceId: String? = null
    private var speed = 1.0
    private var configured = false
    private val utterance = ByteArrayOutputStream()
    private var speechMs = 0; private var silenceMs = 0; private var utteranceNo = 0
    @Volatile private var replying = 0

    override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(JSONObject().put("type", "ready").toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (m.optString("type")) {
            "config" -> {
                configured = true
                voiceId = m.optString("voice_id").ifEmpty { null } ?: user.extra["voice"] as? String
                speed = m.optDouble("speed", 1.0).takeIf { !it.isNaN() } ?: 1.0
                conversationId = m.optString("conversation_id").ifEmpty { null }
                if (m.optBoolean("server_vad")) webSocket.send(JSONObject().put("type", "server_vad").toString())
            }
            "interrupt" -> { replying++; webSocket.send(JSONObject().put("type", "interrupted").toString()) }
            "photo" -> {
                val ok = synchronized(server.lock) { m.optString("file_id") in user.files }
                webSocket.send(if (ok) JSONObject().put("type", "photo_received").toString()
                else JSONObject().put("type", "error").put("message", "照片不存在").toString())
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (!configured) return
        val b = bytes.toByteArray()
        val frameMs = b.size / 32
        val loud = rms(pcmSamples(b)) >= 500
        if (loud) {
            if (speechMs == 0) {
                webSocket.send(JSONObject().put("type", "vad").put("state", "start").toString())
                if (replying > 0) { replying++; webSocket.send(JSONObject().put("type", "interrupted").toString()) }
            }
            speechMs += frameMs; silenceMs = 0
        } else if (speechMs > 0) silenceMs += frameMs
        if (speechMs > 0) {
            utterance.write(b)
            if (loud && utterance.size() / 32000 != (utterance.size() - b.size) / 32000)
                webSocket.send(JSONObject().put("type", "asr_partial").put("text", describeAudio(pcmSamples(utterance.toByteArray()), 16000)).put("utterance_id", "u${utteranceNo + 1}").toString())
        }
        if (speechMs > 0 && silenceMs >= 600) {
            val s = pcmSamples(utterance.toByteArray()); utterance.reset()
            val short = speechMs < 200
            speechMs = 0; silenceMs = 0
            if (short) { webSocket.send(JSONObject().put("type", "barge_in_cancel").toString()); return }
            val text = describeAudio(s, 16000).ifEmpty { return }
            val uid = "u${++utteranceNo}"
            webSocket.send(JSONObject().put("type", "asr_final").put("text", text).put("utterance_id", uid).toString())
            val gen = ++replying
            worker.execute { reply(webSocket, text, gen) }
        }
    }

    private fun reply(ws: WebSocket, text: String, gen: Int) {
        val t = synchronized(server.lock) {
            val cid = conversationId?.takeIf { user.conversations[it]?.optString("status") == "active" }
                ?: server.newConversation(user, "语音通话").getString("id").also { conversationId = it }
            server.runTurn(user, cid, text, emptyList(), System.currentTimeMillis())
        }
        for (sentence in t.reply.split(Regex("(?<=[。!\uFF01?\uFF1F\n])")).map { it.trim() }.filter { it.isNotEmpty() }) {
            if (replying != gen) return
            ws.send(JSONObject().put("type", "reply_sentence").put("text", sentence).toString())
            val pcm = runCatching { samplesPcm(espeak(sentence, voiceId, speed)) }.getOrElse {
                ws.send(JSONObject().put("type", "error").put("message", it.message ?: "朗读失败").toString()); return
            }
            var off = 0
            while (off < pcm.size && replying == gen) { val e = minOf(pcm.size, off + 9600); ws.send(pcm.copyOfRange(off, e).toByteString()); off = e }
        }
        if (replying != gen) return
        ws.send(JSONObject().put("type", "reply_done").toString())
        ws.send(JSONObject().put("type", "conversation").put("id", t.conversationId).toString())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { replying++; webSocket.close(1000, null); worker.shutdown() }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { replying++; worker.shutdown() }
}
