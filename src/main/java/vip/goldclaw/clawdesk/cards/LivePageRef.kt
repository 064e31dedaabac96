/*
 * Ties a live page summary to a message, with a latest flag.
 */
package vip.goldclaw.clawdesk.cards

data class LivePageRef(
    val summary: LivePageSummary,
    val role: String? = null,
    val isLatest: Boolean = false,
)
