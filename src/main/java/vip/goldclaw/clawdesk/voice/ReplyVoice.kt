package vip.goldclaw.clawdesk.voice

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import vip.goldclaw.clawdesk.Prefs

/** Text preparation, chunking and WAV persistence for TTS replies. Synthesized 24kHz PCM is
 *  saved as VoiceNote files in the voice cache dir. */
object ReplyVoice {
    /** Maximum characters per synthesis chunk. */
    const val CHUNK_LIMIT = 500

    /** Upper bound on chunks for a full reply. */
    const val MAX_CHUNKS = 12

    /** TTS sample rate. PCM frame size = 2 bytes, mono → 48000 bytes per second of audio. */
    const val SAMPLE_RATE = 24_000

    /**
     * init must run before savePcm; otherwise reading this property throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dir: File

    fun init(context: Context) {
        dir = File(context.cacheDir, "voice").also { it.mkdirs() }
        // Sweep stale replies generated more than a day ago.
        val cutoff = System.currentTimeMillis() - 86_400_000L
        // listFiles returns null if the directory can't be listed, and then the sweep is skipped.
        // Age is judged by modification time.
        dir.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }

    /** Line-by-line cleanup of markdown for the speech API: drops image lines, `[[...]]` lines,
     *  table rows and rule lines; keeps link titles only; strips leading header/blockquote
     *  markers, bold markers and backticks; skips empty lines. */
    fun speechText(raw: String): String {
        val out = mutableListOf<String>()
        for (rawLine in raw.split("\n")) {
            var line = rawLine.trim()
            // This check must come before the link rewrite below, which would turn "![alt](u)"
            // into "!alt" and let the image line through.
            if (line.startsWith("![") && line.contains("](")) continue
            if (line.startsWith("[[") && line.endsWith("]]")) continue
            // Keeps only the bracket text, so "[docs](u)" becomes "docs".
            line = line.replace(Regex("""\[([^\]]*)]\([^)]*\)"""), "$1")
            // Looping strips stacked markers: "## > Title" becomes "Title".
            while (line.startsWith("#") || line.startsWith(">")) line = line.drop(1).trim()
            line = line.replace("**", "").replace("`", "")
            // Checked after marker stripping, so a quoted row like "> | a | b |" is dropped too.
            if (line.startsWith("|")) continue
            // Drops "---", "===" and "- - -". The length floor keeps a lone "-" or "--".
            if (line.length >= 3 && line.all { it == '-' || it == '=' || it == ' ' }) continue
            if (line.isNotEmpty()) out.add(line)
        }
        return out.joinToString("\n")
    }

    /** Splits text at sentence breakers, packs sentences into chunks of at most [limit]
     *  characters (hard-cutting longer sentences), and returns the trimmed non-empty chunks. */
    fun chunks(clean: String, limit: Int = CHUNK_LIMIT): List<String> {
        val breakers = "。！？!?；;\n"
        val sentences = mutableListOf<String>()
        val cur = StringBuilder()
        for (ch in clean) {
            cur.append(ch)
            // The breaker stays on the end of its sentence, so chunk text keeps its punctuation.
            if (breakers.indexOf(ch) >= 0) {
                sentences.add(cur.toString()); cur.clear()
            }
        }
        if (cur.isNotEmpty()) sentences.add(cur.toString())

        val chunks = mutableListOf<String>()
        val buf = StringBuilder()
        for (s in sentences) {
            var rem = s
            while (rem.length > limit) {
                // Flush pending text first so chunk order follows the text. With limit 500, a
                // 1200-char sentence gives 500 and 500, and its last 200 characters stay buffered.
                if (buf.isNotEmpty()) { chunks.add(buf.toString()); buf.clear() }
                chunks.add(rem.take(limit)); rem = rem.drop(limit)
            }
            // With 450 buffered and an 80-char sentence, 530 > 500 flushes. A sentence of exactly
            // the limit still fits an empty buffer.
            if (buf.length + rem.length > limit && buf.isNotEmpty()) {
                chunks.add(buf.toString()); buf.clear()
            }
            buf.append(rem)
        }
        if (buf.isNotEmpty()) chunks.add(buf.toString())
        // Empty input or whitespace-only chunks yield nothing, so the result may be empty.
        return chunks.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Wrap a raw PCM16 mono payload with a minimal WAV header (RIFF / fmt / data chunks). */
    fun wavBytes(pcm: ByteArray): ByteArray {
        val rate = SAMPLE_RATE
        val channels = 1
        val bitsPerSample = 16
        // 24000 × 1 × 16 / 8 = 48000 bytes per second; blockAlign = 2.
        val byteRate = rate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val dataLen = pcm.size
        // 36 is the 44-byte header minus the 8 bytes of the "RIFF" tag and this size field.
        val chunkSize = 36 + dataLen

        val out = ByteArrayOutputStream(44 + dataLen)
        fun ascii(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        // WAV fields are little-endian, so the low byte is written first.
        fun u32(v: Int) { for (i in 0 until 4) out.write((v ushr (8 * i)) and 0xFF) }
        fun u16(v: Int) { out.write(v and 0xFF); out.write((v ushr 8) and 0xFF) }

        ascii("RIFF"); u32(chunkSize); ascii("WAVE")
        ascii("fmt "); u32(16); u16(1 /* PCM */); u16(channels)
        u32(rate); u32(byteRate); u16(blockAlign); u16(bitsPerSample)
        ascii("data"); u32(dataLen)
        out.write(pcm)
        return out.toByteArray()
    }

    /** Wrap PCM in a WAV, write to the voice cache dir, and return a VoiceNote pointing at it. */
    fun savePcm(pcm: ByteArray): VoiceNote {
        val slug = "reply-${UUID.randomUUID()}.wav"
        val file = File(dir, slug)
        file.writeBytes(wavBytes(pcm))
        // 16-bit mono at SAMPLE_RATE = 2 bytes × SAMPLE_RATE per second.
        val durationMs = pcm.size * 1000L / (2L * SAMPLE_RATE)
        return VoiceNote(file.path, durationMs)
    }

    /**
     * Defaults read Prefs on each call, so changing voice or speed gives a new key. Text is keyed
     * after speechText, so markdown-only differences share one entry.
     */
    fun cacheKey(raw: String, voiceId: String = Prefs.ttsVoiceId, speed: Double = Prefs.ttsSpeed): String =
        "$voiceId|$speed|${speechText(raw)}"
}
