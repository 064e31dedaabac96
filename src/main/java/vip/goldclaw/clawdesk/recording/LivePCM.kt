/*
 * Helpers for 16 kHz mono 16-bit PCM: clamping ints to samples, level meters over the first count
 * samples, little-endian byte packing and an elapsed-time clock string.
 */
package vip.goldclaw.clawdesk.recording

import kotlin.math.max
import kotlin.math.sqrt

object LivePCM {
    const val SAMPLE_RATE = 16000
    const val BYTES_PER_MS = 32 // 16k * 16bit(2B) * 1ch

    /** Int → 16bit 有符号采样,限幅防 short 溢出(钳后必落在 Short 范围内,安全转型)。 */
    fun clamp(v: Int): Short = v.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()

    /** 前 [count] 个样本的归一化 RMS(0..1)。 */
    fun rms(s: ShortArray, count: Int = s.size): Float {
        if (count <= 0) return 0f
        var sum = 0.0
        for (i in 0 until count) {
            // Dividing by 32768 maps each sample into [-1, 1).
            val f = s[i] / 32768.0
            sum += f * f
        }
        return sqrt(sum / count).toFloat()
    }

    /** 前 [count] 个样本的峰值幅度(0..1)。 */
    fun peak(s: ShortArray, count: Int = s.size): Float {
        var p = 0
        for (i in 0 until count) {
            val a = kotlin.math.abs(s[i].toInt())
            if (a > p) p = a
        }
        // -32768 has magnitude 32768, so peak can reach exactly 1.0; count 0 gives 0.
        return p / 32768f
    }

    /** 16bit 小端 PCM 字节(count*2 字节)。 */
    fun bytes(s: ShortArray, from: Int = 0, count: Int = s.size - from): ByteArray {
        val out = ByteArray(count * 2)
        for (i in 0 until count) {
            val v = s[from + i].toInt()
            // Low byte first; the 0xFF masks keep one byte each, so -2 becomes FE then FF.
            out[i * 2] = (v and 0xFF).toByte()
            out[i * 2 + 1] = (v shr 8 and 0xFF).toByte()
        }
        return out
    }

    /** 毫秒 → "h:mm:ss"(满一小时)或 "mm:ss"。 */
    fun clock(ms: Int): String {
        val total = max(0, ms / 1000)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Example: 3 725 000 ms gives 1:02:05 and 65 000 ms gives 01:05; negative ms gives 00:00.
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}
