/*
 * Builds a short conversation title from message text. Attachment markers are replaced by spaces,
 * and the text is split into lines. Each line loses its Markdown prefixes, link syntax and
 * decoration characters, and its whitespace is collapsed. The first non-empty line is then cut to
 * MAX_CHARS code points. Null text, blank text or text made only of markers yields DEFAULT.
 */
package vip.goldclaw.clawdesk

object ConversationTitle {
    const val DEFAULT = "新对话"
    const val MAX_CHARS = 10

    private val LINE_BREAK = Regex("\r?\n")
    private const val WS = "[\\s\\p{Z}\\uFEFF]"
    private val WHITESPACE_RUN = Regex("$WS+")

    private val FILE_CARD =
        Regex("!\\[[^\\]]*\\]\\(clawdesk-file:[^)]*\\)")
    private val MEDIA_ATTACHED = Regex("\\[media attached:[^\\]]*\\]", RegexOption.IGNORE_CASE)
    private val WECHAT_ATTACHMENT =
        Regex("\\[\u5FAE\u4FE1\u9644\u4EF6:[^\\]]*\\]")
    private val FILE_TAG = Regex("</?file>")

    private fun String.stripMessageMarkers(): String = this
        .replace(FILE_CARD, " ")
        .replace(MEDIA_ATTACHED, " ")
        .replace(WECHAT_ATTACHMENT, " ")
        .replace(FILE_TAG, " ")

    private val HEADING = Regex("^$WS*#{1,6}$WS+")
    private val LIST_MARKER = Regex("^$WS*(?:[-*+]|\\d+[.)])$WS+")
    private val BLOCKQUOTE = Regex("^$WS*>$WS?")
    private val LINK = Regex("\\[([^\\]]*)\\]\\([^)]*\\)")
    private val DECORATION = Regex("[*_`~]+")

    private fun String.stripMarkdown(): String = this
        .replace(HEADING, "")
        .replace(LIST_MARKER, "")
        .replace(BLOCKQUOTE, "")
        .replace(LINK, "$1")
        .replace(DECORATION, "")

    private fun String.collapseWhitespace(): String =
        replace(WHITESPACE_RUN, " ").trim()

    fun placeholder(text: String?): String {
        val line = (text ?: "")
            .stripMessageMarkers()
            .split(LINE_BREAK)
            .asSequence()
            .map { it.stripMarkdown().collapseWhitespace() }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
        if (line.isEmpty()) return DEFAULT
        // Counting code points keeps surrogate pairs such as emoji whole. For example, a
        // 12-code-point line is cut after its tenth code point, and a 4-code-point line keeps all
        // four.
        val end = line.offsetByCodePoints(0, minOf(line.codePointCount(0, line.length), MAX_CHARS))
        val title = line.substring(0, end).trim()
        return title.ifEmpty { DEFAULT }
    }
}
