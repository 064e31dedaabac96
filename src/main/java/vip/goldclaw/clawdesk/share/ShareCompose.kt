package vip.goldclaw.clawdesk.share

object ShareCompose {
    /** Joins the typed note and the shared text; files alone get a default prompt, nothing at all gives null. */
    fun message(text: String, note: String, hasFiles: Boolean): String? {
        val shared = text.trim()
        val typed = note.trim()
        return when {
            // The typed note goes first, separated from the shared text by a blank line.
            shared.isNotEmpty() && typed.isNotEmpty() -> "$typed\n\n$shared"
            shared.isNotEmpty() -> shared
            typed.isNotEmpty() -> typed
            hasFiles -> "看看这些文件，先跟我说说它们讲了什么。"
            else -> null
        }
    }
}
