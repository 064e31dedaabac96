package vip.goldclaw.clawdesk.ui

/**
 * Streaming-text reveal helper. [closeInline] end-aligns any dangling `**`/`~~`/backtick on the
 * last line so each intermediate slice of the text renders as valid markdown.
 */
object RevealDisplay {

    fun closeInline(text: String): String {
        if (text.isEmpty()) return text
        // Inside an open ``` fence, never append.
        val fenceCount = text.split("\n").count { it.trimStart().startsWith("```") }
        if (fenceCount % 2 == 1) return text
        // Inside a table row or an unclosed link, leave the text unchanged.
        val lastNLIdx = text.lastIndexOf('\n') + 1
        val lastLine = text.substring(lastNLIdx)
        if (lastLine.trimStart().startsWith("|")) return text
        if (lastLine.count { it == '[' } > lastLine.count { it == ']' }) return text

        // Backticks: find runs whose length is exactly 1 and that are not part of a ``` fence run.
        val singleAt = mutableListOf<Int>()
        var i = 0
        while (i < lastLine.length) {
            if (lastLine[i] == '`') {
                var j = i
                while (j < lastLine.length && lastLine[j] == '`') j++
                if (j - i == 1) singleAt.add(i)
                i = j
            } else {
                i++
            }
        }
        if (singleAt.size % 2 == 1) {
            val openIdx = singleAt.last()
            val tail = lastLine.substring(openIdx + 1)
            return if (tail.isBlank()) text.substring(0, lastNLIdx + openIdx).trimEnd() else "$text`"
        }
        // Blank out closed inline code spans so markers inside them are ignored.
        val masked = StringBuilder(lastLine)
        run {
            var k = 0
            while (k < singleAt.size) {
                val s0 = singleAt[k]; val e0 = singleAt[k + 1]
                for (x in s0..e0) masked.setCharAt(x, ' ')
                k += 2
            }
        }
        val maskedText = masked.toString()

        data class Open(val marker: String, val at: Int)
        val opens = mutableListOf<Open>()
        for (mutableToken in listOf("**", "~~")) {
            val positions = mutableListOf<Int>()
            var from = 0
            while (true) {
                val idx = maskedText.indexOf(mutableToken, from)
                if (idx < 0) break
                positions.add(idx)
                from = idx + mutableToken.length
            }
            if (positions.size % 2 == 1) opens.add(Open(mutableToken, positions.last()))
        }
        if (opens.isEmpty()) return text

        var result = text
        for (o in opens.sortedByDescending { it.at }) {
            val absEnd = lastNLIdx + o.at + o.marker.length
            val tail = if (absEnd <= result.length) result.substring(lastNLIdx + o.at + o.marker.length) else null
            if (tail != null && tail.isBlank()) {
                val absStart = lastNLIdx + o.at
                result = result.substring(0, absStart).trimEnd()
            } else {
                result += o.marker
            }
        }
        return result
    }
}
