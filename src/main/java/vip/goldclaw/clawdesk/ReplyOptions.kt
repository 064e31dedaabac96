package vip.goldclaw.clawdesk

/**
 * Per-turn suggested reply options, sanitized on ingest: trim, drop blanks/dupes, cap the
 * count, and truncate each to [MAX_CHARS] code points so surrogate pairs are never split.
 */
object ReplyOptions {
    /** Max code points per option. */
    const val MAX_CHARS = 40
    /** Max options per message. */
    const val MAX_COUNT = 3

    fun sanitize(raw: List<String>): List<String> {
        val out = ArrayList<String>(MAX_COUNT)
        for (s in raw) {
            // Trimming before truncating keeps leading spaces from using the 40 code-point budget,
            // and trimming again drops whitespace left at the cut.
            val t = truncate(s.trim(), MAX_CHARS).trim()
            // Duplicates are checked after truncation, so two options sharing their first 40 code
            // points collapse into one.
            if (t.isEmpty() || t in out) continue
            out.add(t)
            // Later entries are ignored once 3 options are kept.
            if (out.size >= MAX_COUNT) break
        }
        return out
    }

    private fun truncate(s: String, maxCodePoints: Int): String {
        if (s.codePointCount(0, s.length) <= maxCodePoints) return s
        // offsetByCodePoints counts a surrogate pair as one step, so the cut never lands inside
        // one.
        return s.substring(0, s.offsetByCodePoints(0, maxCodePoints))
    }

    /** True for any non-blank source type other than "internal" (case-insensitive). */
    fun isExternalSource(sourceType: String?): Boolean {
        // Null or whitespace-only input counts as not external.
        val source = sourceType?.trim().orEmpty()
        return source.isNotEmpty() && !source.equals("internal", ignoreCase = true)
    }

    /**
     * Options are shown only for the newest settled assistant message, and only while no turn
     * or follow-up is pending and neither the conversation nor the message is external.
     */
    fun visible(
        messages: List<ChatMsg>,
        turnActive: Boolean,
        pendingFollowups: Boolean,
        conversationSourceType: String?,
    ): List<String> {
        if (turnActive || pendingFollowups || isExternalSource(conversationSourceType)) return emptyList()
        val last = messages.lastOrNull() ?: return emptyList()
        // A message that is still streaming shows no options, even if it already has some.
        return if (last.role == "assistant" && !last.streaming && !isExternalSource(last.sourceType)) {
            last.replyOptions
        } else {
            emptyList()
        }
    }
}
