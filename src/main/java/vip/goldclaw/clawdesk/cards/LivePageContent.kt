/*
 * Page content: a required conclusion with optional metrics, sections, markdown body and as-of
 * text.
 */
package vip.goldclaw.clawdesk.cards

data class LivePageContent(
    val conclusion: String,
    val metrics: List<LivePageMetric> = emptyList(),
    val sections: List<LivePageSection> = emptyList(),
    val bodyMarkdown: String? = null,
    val dataAsOf: String? = null,
)
