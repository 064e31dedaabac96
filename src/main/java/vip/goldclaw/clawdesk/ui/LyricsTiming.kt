package vip.goldclaw.clawdesk.ui

import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

object LyricsTiming {

    fun isSection(t: String) = (t.startsWith("[") && t.endsWith("]")) || (t.startsWith("【") && t.endsWith("】"))

    /** Parse the lyrics the detail view shows into scrollable lines, dropping
     * leading/trailing blanks and collapsing repeated blank runs to one. */
    fun estimate(lyrics: String, duration: Double): List<LyricLine> {
        val parsed = lyrics.replace("\r\n", "\n").split("\n").mapIndexed { i, raw ->
            val text = raw.trim()
            // The id is the raw split index, which aligned timings are keyed by.
            LyricLine(i, text, when {
                text.isEmpty() -> LyricLine.Kind.Blank
                isSection(text) -> LyricLine.Kind.Section
                else -> LyricLine.Kind.Sung
            })
        }
        val trimmed = parsed.dropWhile { it.kind == LyricLine.Kind.Blank }
            .let { list -> val end = list.indexOfLast { it.kind != LyricLine.Kind.Blank }
                if (end < 0) emptyList() else list.take(end + 1) }
            .let { list -> list.filterIndexed { index, line -> !(line.kind == LyricLine.Kind.Blank && index > 0 && list[index - 1].kind == LyricLine.Kind.Blank) } }

        // With no duration, every start stays null and currentIndex always returns null.
        if (duration <= 0) return trimmed
        // Spread sung lines across a trimmed timeline: skipping the intro,
        // ending before the fade, weighting each line by visible length.
        val intro = min(max(duration * 0.06, 4.0), 18.0)
        // For 200 s: the intro is 12, the outro is 10 and usable is 178. Usable never drops below
        // half the duration.
        val usable = max(duration - intro - min(duration * 0.05, 12.0), duration * 0.5)
        val firstSung = trimmed.indexOfFirst { it.kind == LyricLine.Kind.Sung }
        if (firstSung < 0) return trimmed
        fun weight(l: LyricLine) = when (l.kind) {
            // "Hi" weighs 7.0, and a 10-character line weighs 13.0.
            LyricLine.Kind.Sung -> max(4, l.text.length) + 3.0
            LyricLine.Kind.Section -> 6.0
            LyricLine.Kind.Blank -> 2.0
        }
        val total = trimmed.withIndex().sumOf { (i, l) -> if (l.kind != LyricLine.Kind.Sung && i < firstSung) 0.0 else weight(l) }
        if (total <= 0) return trimmed
        var cursor = intro
        return trimmed.mapIndexed { i, line ->
            when (line.kind) {
                LyricLine.Kind.Sung -> {
                    val timed = line.copy(start = cursor)
                    cursor += weight(line) / total * usable
                    timed
                }
                else -> {
                    if (i > firstSung) cursor += weight(line) / total * usable
                    line
                }
            }
        }
    }

    /** Overlay aligned line starts onto the estimated ones. */
    fun applyAligned(lines: List<LyricLine>, aligned: Map<Int, Double>?): List<LyricLine> {
        if (aligned == null) return lines
        return lines.map { l ->
            if (l.kind == LyricLine.Kind.Sung) aligned[l.id]?.let { l.copy(start = it) } ?: l else l
        }
    }

    /** Index of the sung line to highlight at `progress`, or null before the
     * first sung line has started (intro). */
    fun currentIndex(lines: List<LyricLine>, progress: Double): Int? {
        for (i in lines.indices.reversed()) {
            val l = lines[i]
            if (l.kind != LyricLine.Kind.Sung) continue
            // A null start never matches, and the 0.25 s lead switches the highlight slightly
            // early.
            if ((l.start ?: Double.POSITIVE_INFINITY) <= progress + 0.25) return i
        }
        return null
    }

    /** Parse the lyric-timing response → (status, line starts or null). */
    fun parseTiming(json: JSONObject): Pair<String, Map<Int, Double>?> {
        val status = json.optString("status")
        if (status != "ready") return status to null
        val arr = json.optJSONArray("lines") ?: return status to null
        val out = mutableMapOf<Int, Double>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // For a duplicate line the first entry wins. A missing "line" becomes -1 and is
            // dropped below, and a missing start_ms becomes 0.
            out.putIfAbsent(obj.optInt("line", -1), obj.optInt("start_ms") / 1000.0)
        }
        // An empty result becomes null, so applyAligned keeps the estimated starts.
        return status to out.filterKeys { it >= 0 }.ifEmpty { null }
    }
}
