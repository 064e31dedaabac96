/*
 * Captures 16 kHz mono PCM16 from the microphone, or replays a WAV file paced by the wall clock,
 * and passes each 1600-sample block to ingest. Under one lock, ingest feeds the silence detector,
 * appends to the part slicer and samples a level. A daemon thread produces the blocks, and every
 * callback runs on the main thread. A main-thread ticker re-checks silence every 500 ms even when
 * no audio arrives. start must come before setPaused and stop; stop flushes the last part, and
 * after it ingest drops every block.
 */
package vip.goldclaw.clawdesk.recording

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * 在线录音采集源:从麦克风读 16kHz/mono/PCM16,也可挂 [injectPath] wav
 * 做无真麦自测。按 100ms 块切片交 [LivePartSlicer],同时喂 [LiveSilenceDetector]。
 * 读循环在 daemon 线程,回调经主线程派发;暂停期间既不采集也不跑静音检测。
 *
 * 静音告警(`onSignal`):检测器判定无声时 `onSignal(true)`,恢复后 `onSignal(false)`;
 * 暂停/恢复时重置检测窗口。
 */
class LiveCapture(
    private val context: Context,
    startSeq: Int,
    partMs: Int,
    maxPartBytes: Int,
    private val injectPath: String? = null,
) {
    /** 静音检测判定无声时 `true`,恢复后 `false`。主线程回调。 */
    var onSignal: ((Boolean) -> Unit)? = null
    /** 新切出的切片。主线程回调。 */
    var onParts: ((List<LivePart>) -> Unit)? = null
    /** 电平(rms,至多每 50ms 一次)+ 累计样本数(已发出 + 待切)。主线程回调。 */
    var onLevel: ((Float, Int) -> Unit)? = null
    /** 麦克风断开且持续重开失败时的告警文案。主线程回调。 */
    var onWarning: ((String) -> Unit)? = null
    /** 系统打断状态:本采集被系统静默(`isClientSilenced`,API 29+,
     *  `AudioRecordingCallback`)时 `true`,解除时 `false`。主线程回调。 */
    var onInterruption: ((Boolean) -> Unit)? = null

    /** 当前是否被系统静默。 */
    @Volatile var interruptionActive: Boolean = false
        private set

    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards slicer, silence, paused, finished, lastSignal and lastLevelAt, which are touched by
     * both the reader thread and the main thread.
     */
    private val lock = Any()
    private val slicer = LivePartSlicer(partMs, maxPartBytes, startSeq)
    private val silence = LiveSilenceDetector(nowMs())
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Volatile because the reader loop and the ticker poll it while start and stop set it from the
     * caller's thread.
     */
    @Volatile private var running = false
    /**
     * Set once by stop; afterwards ingest, the ticker and setPaused leave all state alone.
     */
    private var finished = false
    private var paused = false
    private var lastSignal = false            // 镜像 silence 输出,只在它翻转时回报
    private var lastLevelAt = 0L
    private var recordingCallback: AudioManager.AudioRecordingCallback? = null

    val injecting: Boolean get() = injectPath != null

    fun start() {
        running = true
        if (injectPath != null) {
            startInject(File(injectPath))
        } else {
            // On failure no thread, callback or ticker has been started yet, so clearing running
            // is the only cleanup before the throw.
            if (openRecord() == null) {
                running = false
                throw IllegalStateException("麦克风打不开,可能被别的应用占着")
            }
            thread = Thread({ micLoop() }, "live-rec-mic").apply { isDaemon = true; start() }
            watchSilencing()
        }
        // 重置静音窗口并启动静音 ticker;onSignal 一律派到主线程。
        synchronized(lock) { silence.restart(nowMs()) }
        main.postDelayed(signalTick, SILENCE_TICK_MS)
    }

    private fun openRecord(): AudioRecord? {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // One block is 1600 samples × 2 bytes = 3200 bytes. If minBuf were 1280, buf is 3200 and
        // the recorder gets 12800 bytes, about 400 ms at 32000 bytes/s.
        val buf = maxOf(BLOCK_SAMPLES * 2, minBuf)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf * 4)
        } catch (_: Throwable) { null }
        // The constructor can return an object that is not initialized instead of throwing, so the
        // state is checked and the object released.
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            try { rec?.release() } catch (_: Throwable) {}
            return null
        }
        val started = try { rec.startRecording(); true } catch (_: Throwable) { false }
        // startRecording can return without an exception and still not be recording, so
        // recordingState is checked as well.
        if (!started || rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            try { rec.release() } catch (_: Throwable) {}
            return null
        }
        // Published only once fully recording, so micLoop and the silencing callback never see a
        // half-opened recorder.
        record = rec
        Log.i(TAG, "mic started session=${rec.audioSessionId}")
        return rec
    }

    private fun micLoop() {
        val buf = ShortArray(BLOCK_SAMPLES)
        var firstError = 0L
        while (running) {
            val rec = record
            // A missing recorder is treated as a failed read so that the reopen branch below
            // handles it.
            val read = if (rec == null) -1 else try { rec.read(buf, 0, buf.size) } catch (_: Throwable) { -1 }
            when {
                read > 0 -> { ingest(buf, read); firstError = 0L }
                read == 0 -> Unit                       // 本轮没读到数据,接着读
                // Negative reads that happen after stop has cleared running are ignored instead of
                // starting a reopen.
                running -> {
                    // 读取失败(或麦未打开):释放后隔 500ms 重开;持续失败超过
                    // DEAD_WARNING_MS 才报一次 onWarning,之后按同样间隔重复。
                    if (firstError == 0L) firstError = SystemClock.elapsedRealtime()
                    Log.w(TAG, "read failed ($read), reopening mic")
                    try { record?.stop() } catch (_: Throwable) {}
                    try { record?.release() } catch (_: Throwable) {}
                    record = null
                    // stop interrupts the thread, which ends the loop here.
                    try { Thread.sleep(500) } catch (_: InterruptedException) { break }
                    if (!running) break
                    val recovered = openRecord()
                    // With failures since t=0 and retries about 500 ms apart, the first failed
                    // reopen after 3000 ms posts the warning. The reset below spaces later
                    // warnings about 3 s apart. Only a successful read clears firstError.
                    if (recovered == null &&
                            SystemClock.elapsedRealtime() - firstError > DEAD_WARNING_MS) {
                        main.post {
                            onWarning?.invoke("麦克风断开了,没能重新打开:录音先暂停在这里,可以结束后重新录")
                        }
                        firstError = SystemClock.elapsedRealtime() // 重复告警间隔一轮
                    }
                }
            }
        }
    }

    /**
     * 系统打断感知:API 29+ 注册 [AudioManager.AudioRecordingCallback],
     * 本采集被系统静默(`AudioRecordingConfiguration.isClientSilenced`)即视为打断。
     * 只消费**本采集自己**的 session id——别的 app 录音不关我事。
     */
    private fun watchSilencing() {
        // isClientSilenced needs API 29.
        if (Build.VERSION.SDK_INT < 29) return
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val cb = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                // While micLoop is reopening, record is null and configuration changes are
                // dropped.
                val mine = record ?: return
                val session = mine.audioSessionId
                val cfg = configs.firstOrNull { it.clientAudioSessionId == session } ?: return
                val silenced = cfg.isClientSilenced
                // Only flips are stored and reported; repeated equal states are ignored.
                if (silenced == interruptionActive) return
                interruptionActive = silenced
                Log.i(TAG, "client silenced=$silenced")
                // 回调注册在主线程 Handler 上,这里已在主线程。
                onInterruption?.invoke(silenced)
            }
        }
        am.registerAudioRecordingCallback(cb, main)
        recordingCallback = cb
    }

    /** wav 注入(自测):100ms 粒度按 wall clock 喂,样本读完后补静音;暂停时照常推进时间轴但不攒样本。 */
    private fun startInject(file: File) {
        // An unreadable file gives an empty sample array, so the thread feeds only zero blocks.
        val wav = runCatching { file.readBytes() }.getOrNull()
        val samples = if (wav != null) {
            // 扫 chunk 找 "data":RIFF 头 12 字节起是 [id][size32][payload...]。
            var offset = 12
            var bodyStart = 44
            while (offset + 8 <= wav.size) {
                val id = String(wav, offset, 4, Charsets.US_ASCII)
                val size = (wav[offset + 4].toInt() and 0xff) or
                    ((wav[offset + 5].toInt() and 0xff) shl 8) or
                    ((wav[offset + 6].toInt() and 0xff) shl 16) or
                    ((wav[offset + 7].toInt() and 0xff) shl 24)
                if (id == "data") { bodyStart = offset + 8; break }
                // Odd-sized chunks carry a pad byte, so size 17 advances 8+17+1=26.
                offset += 8 + maxOf(0, size) + (size and 1)
            }
            // Clamping keeps the sample count at zero or more when the data offset lies past the
            // end of the file.
            bodyStart = minOf(bodyStart, wav.size)
            // Samples are little-endian. The high byte is not masked, so its sign carries into the
            // Short, and an odd trailing byte is dropped.
            ShortArray((wav.size - bodyStart) / 2) { i ->
                val lo = wav[bodyStart + i * 2].toInt() and 0xff
                val hi = wav[bodyStart + i * 2 + 1].toInt() shl 8
                (lo or hi).toShort()
            }
        } else ShortArray(0)
        Log.i(TAG, "inject ${file.name} samples=${samples.size}")
        thread = Thread({
            val block = ShortArray(BLOCK_SAMPLES)
            // The deadline advances by fixed steps instead of sleeping 100 ms each time, so
            // lateness does not add up. When behind, blocks go out without sleeping until it
            // catches up.
            var deadline = SystemClock.elapsedRealtime()
            var cursor = 0
            while (running) {
                deadline += 100                       // 100ms = 1600 样本
                val wait = deadline - SystemClock.elapsedRealtime()
                if (wait > 0) {
                    try { Thread.sleep(wait) } catch (_: InterruptedException) { break }
                }
                // Zeroing first means blocks after the end of the data, and the tail of the last
                // partial block, are silence.
                block.fill(0)
                val n = minOf(BLOCK_SAMPLES, maxOf(0, samples.size - cursor))
                if (n > 0) { System.arraycopy(samples, cursor, block, 0, n); cursor += n }
                ingest(block, BLOCK_SAMPLES)
            }
        }, "live-rec-inject").apply { isDaemon = true; start() }
    }

    /** 喂一块样本:静音检测 + 切片 + 电平。暂停或已收口时整块丢弃。 */
    private fun ingest(buf: ShortArray, n: Int) {
        val ready: List<LivePart>
        val levelFrame: Float?
        var levelTotal = 0
        synchronized(lock) {
            if (finished || paused) return
            // The duration is in ms: 1600 samples / 16000 Hz gives 100.0.
            silence.feed(LivePCM.peak(buf, n), n * 1000.0 / SAMPLE_RATE, nowMs())
            publishSignalLocked()
            ready = slicer.append(buf, n)
            val now = SystemClock.elapsedRealtime()
            // The limit is 50 ms, so with 100 ms blocks nearly every block reports a level.
            if (now - lastLevelAt >= 50) {
                lastLevelAt = now
                levelFrame = LivePCM.rms(buf, n)
                levelTotal = slicer.emittedSamples + slicer.pendingSamples
            } else levelFrame = null
        }
        // Posted outside the lock so main-thread handlers never run while the reader holds it.
        if (ready.isNotEmpty()) main.post { onParts?.invoke(ready) }
        levelFrame?.let { v ->
            main.post { onLevel?.invoke(v, levelTotal) }
        }
    }

    private val signalTick: Runnable = object : Runnable {
        override fun run() {
            // Once running is false the ticker stops rescheduling, as a backup to removeCallbacks
            // in stop.
            if (!running) return
            synchronized(lock) {
                if (!finished && !paused) {
                    silence.tick(nowMs())
                    publishSignalLocked()
                }
            }
            // It is rescheduled even while paused, so detection resumes without a new post.
            main.postDelayed(this, SILENCE_TICK_MS)
        }
    }

    /** 在 [lock] 内调;翻转才回报(经主线程)。 */
    private fun publishSignalLocked() {
        val now = silence.silent
        if (now == lastSignal) return
        lastSignal = now
        Log.i(TAG, "signal ${if (now) "no-mic-sound" else "ok"}")
        main.post { onSignal?.invoke(now) }
    }

    /** 本采集自己的静音检测器。 */
    fun silenceDetectors(): List<LiveSilenceDetector> = synchronized(lock) { listOf(silence) }

    /** 收口:停读线程与录音、刷出末段切片;返回 (切片, lastSeq)。 */
    fun stop(): Pair<List<LivePart>, Int> {
        // Cleared before interrupting so both loops exit instead of reopening the mic.
        running = false
        main.removeCallbacks(signalTick)
        if (Build.VERSION.SDK_INT >= 29) {
            recordingCallback?.let { cb ->
                (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
                    ?.unregisterAudioRecordingCallback(cb)
            }
        }
        recordingCallback = null
        thread?.interrupt()
        // The wait is capped at 400 ms. A thread still running afterwards is blocked by finished,
        // which is set under the lock below.
        try { thread?.join(400) } catch (_: Throwable) {}
        thread = null
        try { record?.stop() } catch (_: Throwable) {}
        try { record?.release() } catch (_: Throwable) {}
        record = null
        return synchronized(lock) {
            finished = true
            // The trailing partial part is flushed under the lock so it cannot race a late ingest.
            val last = slicer.flush()
            // The list is empty when nothing was pending.
            Pair(listOfNotNull(last), slicer.lastSeq)
        }
    }

    /**
     * 暂停/继续。继续时若正被系统打断或麦未打开则拒绝(返回 `false`);
     * 暂停与注入模式永远放行。
     */
    fun setPaused(value: Boolean): Boolean {
        // Resuming a mic capture needs a live, unsilenced recorder; pausing and injection skip
        // these checks.
        if (value || injecting) {
            // 暂停/注入永远允许
        } else {
            if (interruptionActive) return false
            if (record == null) return false   // 麦未打开
        }
        return synchronized(lock) {
            // A repeated request, or one made after stop, reports success without resetting the
            // window.
            if (finished || paused == value) return@synchronized true
            // 暂停或恢复都重置静音检测窗口。
            silence.restart(nowMs())
            paused = value
            // Reports a flip if the restart changed the detector's verdict.
            publishSignalLocked()
            true
        }
    }

    companion object {
        /** 100ms 块(1600 样本)。 */
        private const val BLOCK_SAMPLES = 1600
        private const val TAG = "ClawDeskLiveRec"
        /** 采样率(Hz)。 */
        private const val SAMPLE_RATE = 16000
        /** 静音 ticker 周期(ms)。 */
        private const val SILENCE_TICK_MS = 500L
        /** 读取持续失败超过此时长(ms)才报「麦克风断开了」告警。 */
        private const val DEAD_WARNING_MS = 3_000L

        /** 单调时钟(ms)。 */
        fun nowMs(): Double = SystemClock.elapsedRealtime().toDouble()
    }
}
