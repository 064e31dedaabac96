/*
 * Runs an in-app voice call over a WebSocket: the mic thread sends 100 ms PCM16 chunks up as
 * binary frames, and binary frames coming down are queued for a playback thread that writes them
 * to an AudioTrack. JSON text frames drive the Compose-observable state: phase, the caption list,
 * photo status and volume ducking during barge-in. Call start() first. Audio opens only after the
 * server sends "ready". Every ending goes through hangUp(), which the closed flag makes run once;
 * fail() records an error and then hangs up. Each send first checks that the login session
 * captured at start is still current.
 */
package vip.goldclaw.clawdesk.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import vip.goldclaw.clawdesk.AttachmentImages
import vip.goldclaw.clawdesk.AttachmentRules
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.music.MusicCompletionJob
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.net.Api

/**
 * App-internal VoiceCall transport: streams 16kHz PCM16 to /api/voice/session,
 * plays 24kHz PCM16 replies.
 */
class VoiceCallEngine(private val context: Context) {
    /**
     * Phase moves from Connecting to Listening on "ready", to Speaking on reply text or audio, and
     * back to Listening once reply_done has arrived and the play queue is drained.
     */
    enum class Phase { Connecting, Listening, Thinking, Speaking, Ended, Failed }
    /**
     * Uploading leads to Sent (reset after 8 s) or Failed (reset after 3 s). photo_received sets
     * Looking, which clears on reply_done, on a new reply sentence, or after 45 s.
     */
    enum class PhotoState { Idle, Uploading, Sent, Looking, Failed }

    /**
     * Written only through setPhase so the foreground call service shows the same state as the UI.
     */
    var phase by mutableStateOf(Phase.Connecting)
        private set

    var errorText by mutableStateOf<String?>(null)
        private set

    var muted by mutableStateOf(false)
        private set

    var replyShowing by mutableStateOf(false)
        private set

    /**
     * Ranges from 0 to 1 (see rmsLevel), is written from the mic thread and is held at 0 while
     * muted.
     */
    var micLevel by mutableStateOf(0f)
        private set

    var photoState by mutableStateOf(PhotoState.Idle)
        private set

    /**
     * True only when an echo canceller was created and reports itself enabled; the value is sent
     * to the server in the config message.
     */
    var aecEnabled by mutableStateOf(false)
        private set

    /**
     * open marks a caption that later events may still rewrite or extend; utteranceId links a
     * user's partial and final recognition results.
     */
    data class CaptionLine(
        val role: String,
        val text: String,
        val utteranceId: String? = null,
        val open: Boolean = true,
    )

    /**
     * Holds at most 40 lines; appendCaption drops the oldest line once the list exceeds that.
     */
    val captions = mutableStateListOf<CaptionLine>()

    /**
     * Volatile because the mic thread reads it on every chunk; while true, only silence is sent
     * up.
     */
    @Volatile
    var cameraOpen: Boolean = false

    /**
     * continueConversationId is sent as conversation_id in the config when non-empty;
     * serverConversationId comes from the server's "conversation" message.
     */
    var continueConversationId: String? = null
    var serverConversationId: String? = null
        private set

    /**
     * Bumped on each photo_received so that only the newest 45 s timer may reset the Looking
     * state.
     */
    private var photoSeq = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Renamed for the JVM because the property phase already generates a setPhase(Phase) method,
     * and the two signatures would clash.
     */
    @JvmName("applyPhase")
    private fun setPhase(v: Phase) {
        phase = v
        VoiceCallService.update(v, muted)
    }

    @JvmName("applyMuted")
    private fun setMuted(v: Boolean) {
        muted = v
        VoiceCallService.update(phase, v)
    }
    /**
     * One flag ends both audio loops and makes hangUp idempotent; once set, fail and the socket
     * callbacks stop acting.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Unbounded; the WebSocket thread fills it and the play thread drains it with a timed poll.
     */
    private val playQueue = LinkedBlockingQueue<ByteArray>()

    private var ws: WebSocket? = null

    private var callSession: Api.FollowupSession? = null

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        // A call has no natural read deadline; leaving it at the default would
        // kill it after 10s of quiet (e.g. while the user is thinking).
        .readTimeout(0, TimeUnit.MILLISECONDS)
        // Keep the connection alive across the gaps where audio frames stop
        // flowing (thinking, speaking, muted).
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var micThread: Thread? = null
    private var playThread: Thread? = null
    /**
     * The audio mode in effect before the call, restored by stopAudio.
     */
    private var savedMode = AudioManager.MODE_NORMAL

    // Debug-only: when set, the mic uplink is replaced by this 16 kHz PCM16 WAV
    // (header stripped, paced at the mic's read rate).
    var injectWav: File? = null

    // Set when the user starts talking over a reply (playback is ducked);
    // cleared on "interrupted" or "barge_in_cancel".
    private var bargeInPending = false

    /**
     * Pauses music and marks capture active before anything can fail, so a failed start still runs
     * fail(), which clears the capture flag again. No audio is opened here; the Listener triggers
     * that on "ready".
     */
    fun start(agentName: String = "") {
        VoiceCallService.start(context, agentName)
        MusicCompletionJob.start(context)
        MusicPlaybackService.pause()
        MusicPlaybackService.captureActive = true
        val session = Api.captureFollowupSession()
        if (session == null) {
            fail("请先登录")
            return
        }
        callSession = session
        val request = runCatching {
            Api.sessionWebSocketRequest(session, "/api/voice/session")
        }.getOrElse {
            fail("登录状态已变化")
            return
        }
        ws = client.newWebSocket(request, Listener())
    }

    /**
     * captureActive is cleared before the once-only guard, so every call resets it. A Failed phase
     * is kept rather than overwritten with Ended, and 1000 is the normal-closure code.
     */
    fun hangUp() {
        MusicPlaybackService.captureActive = false
        if (!closed.compareAndSet(false, true)) return
        if (phase != Phase.Failed) setPhase(Phase.Ended)
        runCatching { ws?.close(1000, null) }
        ws = null
        stopAudio()
        VoiceCallService.stop(context)
    }

    fun toggleMute() = setMuted(!muted)

    /**
     * Silently does nothing once the call is closed or the session has changed. The upload runs on
     * IO; if JPEG conversion returns null, the raw bytes are sent instead.
     */
    fun sendPhoto(bytes: ByteArray, scope: CoroutineScope) {
        if (closed.get()) return
        val session = callSession ?: return
        if (!Api.isSessionCurrent(session)) return
        photoState = PhotoState.Uploading
        scope.launch {
            val fileId = runCatching {
                withContext(Dispatchers.IO) {
                    val out = AttachmentImages.toJpeg(bytes) ?: bytes
                    Api.uploadFile(AttachmentRules.timestampName("jpg"), "image/jpeg", out, session).id
                }
            }.onFailure { Log.w(TAG, "call photo upload failed: ${it.message}") }.getOrNull()
            // The call may have ended or the login changed while the upload ran, so no state is
            // touched in that case.
            if (closed.get() || !Api.isSessionCurrent(session)) return@launch
            if (fileId == null) {
                photoState = PhotoState.Failed
                delay(3000)
                photoState = PhotoState.Idle
                return@launch
            }
            sendJson(JSONObject().put("type", "photo").put("file_id", fileId))
            photoState = PhotoState.Sent
            delay(8000)
            // photo_received may already have moved the state to Looking, and that state must not
            // be reset here.
            if (photoState == PhotoState.Sent) photoState = PhotoState.Idle
        }
    }

    /**
     * Does nothing when no reply is playing, showing or queued. Otherwise it silences locally
     * first, then tells the server.
     */
    fun interrupt() {
        if (!replyActive && !replyShowing && playQueue.isEmpty()) return
        stopPlayback()
        sendJson(JSONObject().put("type", "interrupt"))
        setPhase(Phase.Listening)
    }

    private fun onReady() {
        startAudio()
        // startAudio calls fail() when the mic cannot open, which sets closed, so no config is
        // sent then.
        if (closed.get()) return
        // Server-side VAD; tell the server whether the device echo canceller is on.
        val config = JSONObject()
            .put("type", "config")
            .put("server_vad", true)
            .put("aec", aecEnabled)
        continueConversationId?.takeIf { it.isNotEmpty() }?.let { config.put("conversation_id", it) }
        // Optional call voice and speaking rate from preferences.
        Prefs.callVoiceId.takeIf { it.isNotEmpty() }?.let { config.put("voice_id", it) }
        // For example, a config with a conversation ID and a voice ID set carries type,
        // server_vad, aec, conversation_id, voice_id and speed.
        config.put("speed", Prefs.ttsSpeed)
        sendJson(config)
        setPhase(Phase.Listening)
    }

    /**
     * Drops the message when no session exists or it is no longer current; send errors are
     * swallowed.
     */
    private fun sendJson(o: JSONObject) {
        val session = callSession ?: return
        if (!Api.isSessionCurrent(session)) return
        runCatching { ws?.send(o.toString()) }
    }

    /**
     * Once closed, later errors do not overwrite errorText. Setting Failed before hangUp keeps
     * hangUp from replacing it with Ended.
     */
    private fun fail(message: String) {
        MusicPlaybackService.captureActive = false
        if (closed.get()) return
        errorText = message
        setPhase(Phase.Failed)
        hangUp()
    }

    // --- audio ---

    @SuppressLint("MissingPermission")
    private fun startAudio() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        savedMode = am.mode
        // Communication mode plus speakerphone routes the call to the loudspeaker; stopAudio
        // undoes both.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = true

        // At least four chunks: 4 × 3200 = 12800 bytes, which is 400 ms at 16 kHz mono 16-bit
        // (32000 bytes/s).
        val recSize = maxOf(AudioRecord.getMinBufferSize(IN_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), IN_CHUNK * 4)
        val rec = runCatching {
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, IN_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recSize)
        }.getOrNull()
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            fail("麦克风打不开(检查权限)")
            return
        }
        record = rec

        // Effects are attached to the recorder's audio session; a failure leaves aecEnabled false
        // instead of aborting the call.
        if (AcousticEchoCanceler.isAvailable()) {
            aecEnabled = runCatching {
                aec = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true }
                aec?.enabled == true
            }.getOrDefault(false)
        }
        if (NoiseSuppressor.isAvailable()) {
            runCatching { ns = NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true } }
        }

        // At least OUT_RATE × 2 = 48000 bytes, one second of 24 kHz mono PCM16.
        val outSize = maxOf(AudioTrack.getMinBufferSize(OUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), OUT_RATE * 2)
        val trk = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(OUT_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(outSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        trk.play()
        track = trk

        rec.startRecording()
        // Daemon threads that exit on their own when closed flips; they are not joined, and
        // stopAudio only drops the references.
        micThread = Thread({ micLoop(rec) }, "clawdesk-mic").apply { isDaemon = true; start() }
        playThread = Thread({ playLoop() }, "clawdesk-play").apply { isDaemon = true; start() }
    }

    /**
     * Reads block until up to one 3200-byte chunk is available; reads returning zero or less are
     * retried.
     */
    private fun micLoop(rec: AudioRecord) {
        val buf = ByteArray(IN_CHUNK)
        // Injected-WAV debug mode: paced 16 kHz PCM replaces the mic.
        val wav = injectWav?.takeIf { it.exists() }
        // The whole file is loaded into memory, and the first 44 bytes are treated as the header.
        val pcm = wav?.readBytes()?.drop(44)?.toByteArray()
        // Injection starts 1.5 s in; silence is sent before that and after the file ends.
        val wsReadyAt = System.currentTimeMillis()
        var pcmOff = 0
        while (!closed.get()) {
            val n = rec.read(buf, 0, buf.size)
            if (n <= 0) continue
            if (muted) {
                if (micLevel != 0f) micLevel = 0f
                continue
            }
            micLevel = rmsLevel(buf, n)
            // Camera open: silence goes up instead of the mic (assistant replies still stream down).
            val out = if (cameraOpen) ByteArray(n) else {
                if (pcm != null) {
                    val chunk = ByteArray(n)
                    // The timer counts from the start of this loop. With 3200-byte reads, a
                    // 64000-byte payload fills 20 chunks; a shorter final chunk is zero-padded.
                    if (System.currentTimeMillis() - wsReadyAt > 1500 && pcmOff < pcm.size) {
                        val take = minOf(n, pcm.size - pcmOff)
                        System.arraycopy(pcm, pcmOff, chunk, 0, take)
                        pcmOff += take
                    }
                    chunk
                } else buf.copyOf(n)
            }
            val session = callSession
            // A login change ends the uplink loop, while playback and call state stay as they are.
            if (session == null || !Api.isSessionCurrent(session)) break
            runCatching { ws?.send(out.toByteString(0, out.size)) }
        }
    }

    private fun playLoop() {
        while (!closed.get()) {
            // The 200 ms poll timeout lets the loop notice closed even when no audio arrives.
            val chunk = runCatching { playQueue.poll(200, TimeUnit.MILLISECONDS) }.getOrNull() ?: continue
            val trk = track ?: continue
            var off = 0
            // write may accept fewer bytes than offered, so the offset advances until the chunk is
            // written; an error or zero result drops the rest of that chunk.
            while (off < chunk.size && !closed.get()) {
                val w = runCatching { trk.write(chunk, off, chunk.size - off) }.getOrDefault(-1)
                if (w <= 0) break
                off += w
            }
            // If reply_done arrives while three chunks are still queued, the message handler
            // leaves the phase at Speaking, and this check switches it to Listening after the last
            // chunk plays.
            if (playQueue.isEmpty() && !replyActive) {
                if (phase == Phase.Speaking) setPhase(Phase.Listening)
                if (replyShowing) replyShowing = false
            }
        }
    }

    /**
     * Set by reply_sentence and cleared by reply_done or stopPlayback; volatile because the play
     * thread reads it.
     */
    @Volatile
    private var replyActive = false

    /**
     * pause and flush discard audio already buffered in the track. Resetting the volume undoes
     * barge-in ducking, and play() restarts the track so later frames are heard.
     */
    private fun stopPlayback() {
        playQueue.clear()
        replyActive = false
        replyShowing = false
        runCatching { track?.pause(); track?.flush(); track?.setVolume(1f); track?.play() }
    }

    /**
     * Each release is wrapped on its own, so one failure does not skip the rest or the restore of
     * the audio mode.
     */
    private fun stopAudio() {
        playQueue.clear()
        runCatching { record?.stop() }
        runCatching { record?.release() }
        record = null
        runCatching { aec?.release() }
        runCatching { ns?.release() }
        aec = null; ns = null
        runCatching { track?.pause(); track?.flush(); track?.release() }
        track = null
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = savedMode
            am.isSpeakerphoneOn = false
        }
        micThread = null
        playThread = null
    }

    /**
     * Decodes little-endian 16-bit samples; a trailing odd byte is ignored. The square root lifts
     * quiet levels: an RMS of 0.1 gives sqrt(0.16) = 0.4, and an RMS of 0.625 or more gives 1.
     */
    private fun rmsLevel(buf: ByteArray, n: Int): Float {
        var sum = 0.0
        var count = 0
        var i = 0
        while (i + 1 < n) {
            val s = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort().toDouble() / 32768.0
            sum += s * s
            count++
            i += 2
        }
        if (count == 0) return 0f
        val rms = kotlin.math.sqrt(sum / count)
        return kotlin.math.min(1.0, kotlin.math.sqrt(rms * 1.6)).toFloat()
    }

    /**
     * Text that is empty after trimming is ignored. Most calls either rewrite the open tail
     * caption, append to it, or start a new line.
     */
    private fun appendCaption(
        role: String,
        text: String,
        replace: Boolean,
        close: Boolean = false,
        utteranceId: String? = null,
    ) {
        val clean = text.trim()
        if (clean.isEmpty()) return

        // A user caption with a known utterance ID is updated in place wherever it sits. A late
        // partial after that line was finalized is dropped, but a final result still overwrites
        // it.
        if (role == "user" && utteranceId != null) {
            val existing = captions.indexOfLast {
                it.role == "user" && it.utteranceId == utteranceId
            }
            if (existing >= 0) {
                val prev = captions[existing]
                if (!prev.open && !close) return
                captions[existing] = prev.copy(text = clean, open = !close)
                return
            }
        }

        val tail = captions.lastOrNull()
        // The tail counts as the same utterance when the role matches and the tail is still open;
        // for user lines the IDs must also match, unless either ID is missing.
        val sameUtterance = tail != null &&
            tail.role == role &&
            tail.open &&
            (role != "user" || utteranceId == null || tail.utteranceId == null || tail.utteranceId == utteranceId)

        when {
            tail != null && sameUtterance && replace -> {
                captions[captions.lastIndex] = tail.copy(
                    text = clean,
                    utteranceId = tail.utteranceId ?: utteranceId,
                    open = !close,
                )
            }
            // Incremental assistant sentences share one caption until reply_done.
            tail != null && sameUtterance && !replace -> {
                // Sentences are joined with no separator, and only the last 400 characters are
                // kept.
                val merged = (tail.text + clean).takeLast(400)
                captions[captions.lastIndex] = tail.copy(text = merged)
            }
            else -> {
                // Closes the previous open line so that only the newest caption stays open.
                if (tail != null && tail.open) {
                    captions[captions.lastIndex] = tail.copy(open = false)
                }
                captions.add(CaptionLine(role, clean, utteranceId = utteranceId, open = !close))
            }
        }
        // Each call adds at most one line, so removing a single line keeps the list at 40.
        if (captions.size > 40) captions.removeAt(0)
    }

    /**
     * Targets the last assistant line, even when user lines follow it.
     */
    private fun closeAssistantLine() {
        val idx = captions.indexOfLast { it.role == "assistant" }
        if (idx >= 0 && captions[idx].open) captions[idx] = captions[idx].copy(open = false)
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "ws open")
        }

        /**
         * Binary frames are reply audio. The first frame moves the phase to Speaking, even before
         * any reply text.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (closed.get()) return
            playQueue.offer(bytes.toByteArray())
            if (phase == Phase.Thinking || phase == Phase.Connecting) setPhase(Phase.Speaking)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON, or that carry an unknown type, are ignored.
            val j = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (j.optString("type")) {
                "ready" -> onReady()
                "server_vad" -> Log.i(TAG, "server vad enabled")
                "barge_in_cancel" -> {
                    // False alarm → restore full volume.
                    bargeInPending = false
                    track?.setVolume(1f)
                }
                "interrupted" -> {
                    // Server confirmed the barge-in: close the reply caption and drop queued audio.
                    closeAssistantLine()
                    bargeInPending = false
                    stopPlayback()
                    setPhase(Phase.Listening)
                }
                "vad" -> {
                    // User speech during playback: duck volume immediately for low latency.
                    // If it is brief noise, server cancels and we restore via barge_in_cancel.
                    if (j.optString("state") == "start" && (replyActive || playQueue.isNotEmpty())) {
                        bargeInPending = true
                        // Ducks to 20% volume only when a reply is active or audio is queued;
                        // barge_in_cancel or stopPlayback restores full volume.
                        track?.setVolume(0.2f)
                    }
                }
                "asr_partial" -> {
                    val t = j.optString("text")
                    val uid = j.optString("utterance_id").takeIf { it.isNotEmpty() }
                    appendCaption("user", t, replace = true, utteranceId = uid)
                }
                "asr_final" -> {
                    val t = j.optString("text")
                    val uid = j.optString("utterance_id").takeIf { it.isNotEmpty() }
                    // Replace live partial caption; do not open a separate ASR line.
                    appendCaption("user", t, replace = true, close = true, utteranceId = uid)
                }
                "reply_sentence" -> {
                    replyActive = true
                    replyShowing = true
                    // A spoken reply resets the photo indicator.
                    if (photoState != PhotoState.Idle) photoState = PhotoState.Idle
                    setPhase(Phase.Speaking)
                    // Replies arrive incrementally; merge into one open assistant line.
                    appendCaption("assistant", j.optString("text"), replace = false)
                }
                "reply_done" -> {
                    closeAssistantLine()
                    if (photoState == PhotoState.Looking) photoState = PhotoState.Idle
                    replyActive = false
                    if (playQueue.isEmpty()) {
                        setPhase(Phase.Listening)
                        replyShowing = false
                    }
                }
                "error" -> fail(j.optString("message").ifEmpty { "通话出错了" })
                "conversation" -> serverConversationId = j.optString("id").takeIf { it.isNotEmpty() }
                "photo_received" -> {
                    photoState = PhotoState.Looking
                    // The captured seq makes an older timer do nothing once a newer photo has
                    // arrived.
                    val seq = ++photoSeq
                    mainHandler.postDelayed({
                        if (photoSeq == seq && photoState == PhotoState.Looking) photoState = PhotoState.Idle
                    }, 45_000)
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failures after hangUp are expected from closing the socket and are ignored.
            if (closed.get()) return
            Log.w(TAG, "ws failure: ${t.message}")
            fail("连接断开")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A close from the server during an active call is reported as a failure that includes
            // the close code.
            if (!closed.get() && phase != Phase.Ended) fail("连接已关闭($code)")
        }
    }

    companion object {
        private const val TAG = "ClawDeskVoice"
        private const val IN_RATE = 16000
        private const val OUT_RATE = 24000
        /**
         * 3200 bytes is 1600 samples, which is 100 ms at 16 kHz.
         */
        private const val IN_CHUNK = 3200 // 100ms PCM16
    }
}
