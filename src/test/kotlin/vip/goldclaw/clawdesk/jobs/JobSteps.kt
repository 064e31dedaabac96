package vip.goldclaw.clawdesk.jobs

import android.app.job.JobParameters
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

/** Runs what is due on the main looper, for waits on the stand-in's state (compose idling never ends while a spinner turns). */
fun pump() {
    val main = shadowOf(Looper.getMainLooper())
    repeat(500) { if (main.isIdle) return; main.runOneTask() }   // bounded: a recorder keeps posting
}

/** The microphone for the call and recording job tests: 16 kHz PCM16 paced in real time, a 440 Hz tone from [from] to [to] s, silence around it. */
fun feedMic(from: Double, to: Double) {
    var samples = 0L
    fun next(n: Int, put: (Int, Int) -> Unit): Int {
        Thread.sleep(n / 16L)
        for (i in 0 until n) {
            val t = (samples + i).toDouble() / 16_000
            put(i, if (t in from..to) (8000 * sin(2 * Math.PI * 440 * t)).toInt() else 0)
        }
        samples += n
        return n
    }
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, off: Int, size: Int, blocking: Boolean) =
            2 * next(size / 2) { i, v -> data[off + 2 * i] = v.toByte(); data[off + 2 * i + 1] = (v shr 8).toByte() }
        override fun readInShortArray(data: ShortArray, off: Int, size: Int, blocking: Boolean) =
            next(size) { i, v -> data[off + i] = v.toShort() }
    })
}

/** Blank parameters for running a scheduled job [id] by hand, as the system would. */
fun jobParams(id: Int): JobParameters {
    val ctor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
    return ctor.newInstance(*ctor.parameterTypes.map { t ->
        when (t) { Int::class.javaPrimitiveType -> id; Boolean::class.javaPrimitiveType -> false; Long::class.javaPrimitiveType -> 0L; else -> null }
    }.toTypedArray()) as JobParameters
}
