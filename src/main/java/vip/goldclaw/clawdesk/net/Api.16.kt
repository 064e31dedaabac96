package vip.goldclaw.clawdesk.net

/**
 * Holds, among others, the nested data types for uploaded files, usage reporting
 * and WeChat binding notices.
 */
object Api {
    data class UploadedFile(val id: String, val name: String, val sizeBytes: Long?)


    data class UsageItem(
        val id: String,
        val createdAt: String,
        val requestText: String,
        val inputTokens: Int?,
        val outputTokens: Int?,
        val totalTokens: Int?,
        val modelDisplayName: String?,
        val requestKind: String?,
        val replyExcerpt: String?,
    )

    /**
     * A null nextBefore or summary must be handled apart from an empty items list.
     */
    data class UsagePage(val items: List<UsageItem>, val nextBefore: String?, val summary: UsageSummary?)

    /**
     * Totals are Long while each item's counts are Int?, so sums across many requests have more
     * range and never lack a value.
     */
    data class UsageSummary(val requests: Int, val inputTokens: Long, val outputTokens: Long, val totalTokens: Long)

    data class WeChatBindingNotice(val boundAt: String, val noticeUntil: String)
}
