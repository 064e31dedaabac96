package vip.goldclaw.clawdesk.voice

/**
 * 一段录音：文件路径和时长。
 */
data class VoiceNote(
    val path: String,
    /** 录音时长（毫秒）。 */
    val durationMs: Long
) {
    /** 时长四舍五入到秒，最小 1。 */
    val seconds: Int get() = ((durationMs + 500) / 1000).toInt().coerceAtLeast(1)
}
