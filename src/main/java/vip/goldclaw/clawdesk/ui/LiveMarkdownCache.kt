package vip.goldclaw.clawdesk.ui

import kotlin.text.Regex

/**
 * Streaming variant of [parseMarkdownBlocks]: the text before the last stable block
 * boundary has its block list cached by its own text, so only the tail reparses.
 */
object LiveMarkdownCache {
    private const val MAX_PREFIXES = 8

    // Start of a bullet or numbered list item.
    private val LIST_START = Regex("""^\s*(?:[-*+]|\d{1,3}[.)])\s""")

    /** Offset of the last block boundary in [raw], or 0 if there is none. */
    fun splitPoint(raw: String): Int {
        var cut = 0
        var last = 0
        var fence = false
        var prevBlank = false
        var pos = 0
        // Using <= visits the empty line after a trailing newline; the break below ends the loop
        // once the last line is read.
        while (pos <= raw.length) {
            val end = raw.indexOf('\n', pos).let { if (it < 0) raw.length else it }
            val line = raw.substring(pos, end)
            val trimmed = line.trimStart()
            val isFence = trimmed.startsWith("```") || trimmed.startsWith("~~~")
            val isBlank = line.isBlank()
            val isListish = LIST_START.containsMatchIn(line)
            // A boundary is a blank gap OUTSIDE a fence followed by an unindented,
            // non-list line that isn't continuing a list.
            if (!fence && prevBlank && !isBlank && !isListish && last == 0 &&
                !line.startsWith(" ") && !line.startsWith("\t")
            ) cut = pos
            // The toggle comes after the boundary test, so a fence's opening line can itself be a
            // cut.
            if (isFence) fence = !fence
            if (!isBlank && !fence) last = when {
                // list items and indented child lines chain to the list open above them
                isListish -> 1
                last != 0 && (line.startsWith(" ") || line.startsWith("\t")) -> 1
                else -> 0
            }
            // Blank lines inside a fence never count as a gap.
            prevBlank = isBlank && !fence
            if (end >= raw.length) break
            pos = end + 1
        }
        // For "a\n\nb" the cut is 3, the start of "b".
        return cut
    }

    // Access-ordered LRU of prefix → blocks; guarded by the object's monitor.
    private val map = object : LinkedHashMap<String, List<MdBlock>>(MAX_PREFIXES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<MdBlock>>) =
            size > MAX_PREFIXES
    }

    @Synchronized
    fun blocks(raw: String): List<MdBlock> {
        val cut = splitPoint(raw)
        // With no boundary there is no stable prefix to cache, so the whole text is parsed.
        if (cut <= 0) return parseMarkdownBlocks(raw)
        val prefix = raw.substring(0, cut)
        val cached = map.getOrPut(prefix) { parseMarkdownBlocks(prefix) }
        // Prefix and tail parse separately, so no block spans the cut.
        return cached + parseMarkdownBlocks(raw.substring(cut))
    }
}
