/*
 * Records 16 kHz mono 16-bit microphone audio for dictation, feeding each chunk both to an
 * in-memory PCM buffer and to an AsrStream. start() tears down any previous recording, opens an
 * AudioRecord and the stream, then runs a daemon thread that reads until running is cleared or
 * record is replaced. Afterwards callers get the recognized text from finishStream(), the recorded
 * audio as WAV bytes from stopAndTake(), or discard the stream with cancel(). The pcm buffer is
 * guarded by its own monitor because the mic thread writes to it while other threads read its size
 * and contents.
 */
package vip.goldclaw.clawdesk.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.sqrt
import vip.goldclaw.clawdesk.net.Api

/**
 * 入力用の録音。
 *   • 録音中の PCM を ASR WebSocket（AsrStream）と内部 PCM バッファへ同時に流す。
 *   • finishStream でサーバの最終認識結果を、stopAndTake で録音した PCM を WAV 化した bytes を得る。
 * 最大秒数で打ち切る。
 */
class Dictation {
    companion object {
        const val SAMPLE_RATE = 16_000
        const val MAX_SECONDS = 240
        /**
         * 16000 samples × 2 bytes gives 32000 bytes per second, so MAX_SECONDS caps pcm at 240 ×
         * 32000 = 7,680,000 bytes.
         */
        private const val BYTES_PER_SEC = SAMPLE_RATE * 2
    }

    @Volatile
    private var record: android.media.AudioRecord? = null

    @Volatile
    private var running = false

    private val pcm = ByteArrayOutputStream()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null only when open() succeeded in start(); finishStream() and cancel() clear it.
     */
    private var stream: AsrStream? = null

    /** ASR WS 中継の部分認識コールバック（メインスレッドで、録音中のみ呼ばれる）。 */
    var onPartial: ((String) -> Unit)? = null

    /** 各フレームの音量(0〜1)。録音中ずっと毎フレーム上書きされるので UI はポーリングする。 */
    @Volatile
    var level: Float = 0f
        private set

    /** デバッグ用: これが指す WAV を実マイクの代わりに流す。 */
    var injectWav: File? = null

    /** 録音開始。失敗したら false。ASR WS が開けなくても PCM は蓄積される。 */
    fun start(session: Api.FollowupSession): Boolean {
        stop()
        stream?.abort() // 念のため前セッションの残りを捨てる
        pcm.reset()
        // getMinBufferSize returns a negative error code for unsupported settings, and maxOf then
        // falls back to 4096 bytes (128 ms at 32000 bytes/s); the AudioRecord's own buffer is
        // twice the read size.
        val min = maxOf(
            4096,
            AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        )
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                min * 2
            )
        } catch (_: Throwable) {
            null
        }
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            try {
                rec?.release()
            } catch (_: Throwable) {
            }
            return false
        }
        record = rec
        running = true
        try {
            rec.startRecording()
        } catch (_: Throwable) {
            // startRecording が例外を投げたら解放して失敗で返す。
            running = false
            try {
                rec.release()
            } catch (_: Throwable) {
            }
            record = null
            return false
        }
        // ASR WS を開く（開けなければ stream は null）。
        stream = AsrStream(session, onPartial = { t ->
            main.post { if (running) onPartial?.invoke(t) }
        }).takeIf { it.open() }
        // injectWav 指定時は 44 バイトのヘッダを除いた PCM を読み込んでおく。
        val inject = injectWav?.takeIf { it.exists() && it.length() > 44 }?.let { f ->
            try {
                // Assumes the audio data begins right after a 44-byte header, which is dropped.
                f.readBytes().drop(44).toByteArray()
            } catch (_: Throwable) {
                null
            }
        }
        // 録音スレッドでマイクを読み続け、PCM を蓄積しつつ WS の send() を直接呼ぶ。
        thread(isDaemon = true, name = "dictation-mic") {
            val buf = ByteArray(min)
            var injAt = 0
            // The identity check also ends this loop when a later start() installs a new recorder
            // before this thread sees running turn false.
            while (running && record === rec) {
                val n = try {
                    rec.read(buf, 0, min)
                } catch (_: Throwable) {
                    -1
                }
                if (n > 0) {
                    // Once the cap is reached further audio is no longer buffered, but reading,
                    // level updates and streaming continue.
                    synchronized(pcm) { if (pcm.size() + n <= MAX_SECONDS * BYTES_PER_SEC) pcm.write(buf, 0, n) }
                    val chunk = if (inject != null) {
                        // When the injected audio runs out nothing more is sent, though the mic is
                        // still read and buffered until stop.
                        if (injAt >= inject.size) continue
                        val take = minOf(n, inject.size - injAt)
                        // Injected audio is paced by mic reads: each read of n bytes releases up
                        // to n injected bytes.
                        inject.copyOfRange(injAt, injAt + take).also { injAt += take }
                    } else {
                        buf.copyOf(n)
                    }
                    // The level follows the chunk actually sent, so it tracks the injected audio
                    // when injecting.
                    level = rmsLevel(chunk)
                    // WS 接続済みかの判定は send() 側が pending で吸収する（onOpen 前なら貯めて一括送出）。
                    stream?.send(chunk)
                }
            }
        }
        return true
    }

    /**
     * stop して録音を確定し、WAV の bytes を返す。
     * injectWav 指定時はそのファイルをそのまま返す。約0.3秒未満なら null。
     */
    fun stopAndTake(): ByteArray? {
        stop()
        // Returns the entire injected file, header included, instead of the mic buffer.
        injectWav?.takeIf { it.exists() && it.length() > 44 }?.let { return it.readBytes() }
        val bytes = synchronized(pcm) { pcm.toByteArray() }
        // The 0.3 s threshold is 9600 bytes; for example, 8000 bytes (0.25 s) returns null.
        if (bytes.size < BYTES_PER_SEC * 0.3) return null // 約0.3秒未満は無視
        return wavOf(bytes)
    }

    /** ASR WS へ終了要求を送り最終結果を最大 waitMs 待って取得する。WS が無い・失敗なら null。 */
    fun finishStream(waitMs: Long = 2500): String? {
        // The stream is detached before finishing, so a second call returns null.
        val s = stream ?: return null
        stream = null
        return s.finish(waitMs)
    }

    /** 録音を止め、終了要求せず接続を cancel して閉じる。 */
    fun cancel() {
        stop()
        stream?.abort()
        stream = null
    }

    /**
     * Stops only the mic; stream stays open so that finishStream() can still collect the final
     * result.
     */
    fun stop() {
        running = false
        val rec = record ?: return
        record = null
        try {
            rec.stop()
        } catch (_: Throwable) {
        }
        try {
            rec.release()
        } catch (_: Throwable) {
        }
    }

    /**
     * Counts whole seconds of buffered audio, for example 70000 bytes gives 2; it stops growing at
     * 240.
     */
    fun seconds(): Int = synchronized(pcm) { pcm.size() / BYTES_PER_SEC }

    private fun rmsLevel(chunk: ByteArray): Float {
        var sum = 0.0
        var i = 0
        var n = 0
        while (i + 1 < chunk.size) {
            // Little-endian: the low byte is masked to unsigned and the high byte keeps its sign
            // through shl 8, so toShort() yields the signed sample; an odd trailing byte is
            // skipped by the loop condition.
            val s = (chunk[i].toInt() and 0xFF) or (chunk[i + 1].toInt() shl 8)
            sum += (s.toShort() * s.toShort()).toDouble()
            n++
            i += 2
        }
        if (n == 0) return 0f
        // The RMS is scaled by 3000 and clamped, so an RMS of 1500 gives 0.5 and anything at or
        // above 3000 gives 1.
        return (sqrt(sum / n) / 3000.0).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * Builds the standard 44-byte PCM header for mono 16-bit audio at SAMPLE_RATE; the RIFF size
     * is 36 plus the data length, which is the file size minus 8.
     */
    private fun wavOf(pcmBytes: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        header.putInt(36 + pcmBytes.size)
        header.put("WAVE".toByteArray())
        header.put("fmt ".toByteArray())
        header.putInt(16)
        header.putShort(1) // PCM
        header.putShort(1) // ch
        header.putInt(SAMPLE_RATE)
        header.putInt(BYTES_PER_SEC)
        // Block align is 1 channel × 2 bytes per sample.
        header.putShort(2) // block align
        header.putShort(16) // bits
        header.put("data".toByteArray())
        header.putInt(pcmBytes.size)
        return header.array() + pcmBytes
    }
}
