/*
 * Pairs a page summary with optional content and last-refresh text.
 */
package vip.goldclaw.clawdesk.cards

data class LivePage(
    val summary: LivePageSummary,
    val content: LivePageContent? = null,
    val lastRefreshAt: String? = null,
)
