package vip.goldclaw.clawdesk.cards

data class LivePageSummary(
    val id: String,
    val kind: String = LivePages.KIND_AGENT_PAGE,
    val title: String,
    val scheduleText: String? = null,
    val updatedAt: String? = null,
    val dataDate: String? = null,
    val revision: Int = 1,
    val seenRevision: Int = 0,
    val pinned: Boolean = false,
    val state: String = "fresh",
    val stateText: String? = null,
    val conclusion: String? = null,
    val metrics: List<LivePageMetric> = emptyList(),
    val conversationId: String? = null,
    val latestMessageId: String? = null,
) {
    val isDailyBriefing: Boolean get() = kind == LivePages.KIND_DAILY_BRIEFING
    /**
     * Unseen means revision is above seenRevision. For example, revision 3 with seenRevision 2
     * gives true, and equal values give false.
     */
    val hasUnseen: Boolean get() = revision > seenRevision
}
