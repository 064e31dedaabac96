package vip.goldclaw.clawdesk.ui

/**
 * The id is the line's index in the raw lyrics, so it stays stable after blank lines are dropped.
 */
data class LyricLine(
    val id: Int,
    val text: String,
    val kind: Kind,
    /** Timeline position (seconds) for Sung lines. */
    val start: Double? = null,
) {
    /**
     * Only Sung lines get a start; Section and Blank keep null.
     */
    enum class Kind { Sung, Section, Blank }
}
