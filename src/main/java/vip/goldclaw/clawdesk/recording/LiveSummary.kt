/*
 * Holds a parsed live summary: topics made of labelled points, time-stamped notes under now, and
 * an update-time string; Point decides whether its label appears on its own line.
 */
package vip.goldclaw.clawdesk.recording

data class LiveSummary(
    val topics: List<Topic>?,
    val now: List<Now>?,
    val updatedAt: String?,
) {
    data class Topic(
        val title: String,
        val points: List<Point>?,
    )

    data class Point(
        val label: String?,
        val text: String,
    ) {
        // 返回前端应展示的小标题（已清洗）。null 表示这条要素不单独占一行。
        val displayLabel: String?
            get() {
                // Trims the label, strips trailing ASCII or full-width colons and whitespace, then
                // trims again, so a label of " Host: " becomes "Host".
                val raw = (label ?: "").trim().trimEnd(':', '\uff1a', ' ', '\t', '\n', '\u3000').trim()
                if (raw.isEmpty()) return null
                // 「说话人 N」形式的占位标签不当成真实角色展示
                if (Regex("^说话人\\s*\\d+$").matches(raw)) return null
                // label 是 text 开头的冗余前缀（如 text="Android技术专家：xxx"、label="Android技术专家"），
                // text 本身已自带前缀，独立成行就是同名复读噪音 → 不单独显示 label
                if (text.trim().startsWith(raw)) return null
                return raw
            }
    }

    data class Now(
        val atMs: Int?,
        val text: String,
    )
}
