/*
 * Holds a summary's required conclusion, optional title, source and metrics; isPlatform checks
 * source equals "platform".
 */
package vip.goldclaw.clawdesk.cards

data class SummaryCard(
    val source: String? = null,
    val title: String? = null,
    val conclusion: String,
    val metrics: List<Metric> = emptyList(),
) {
    data class Metric(val label: String, val value: String)

    val isPlatform: Boolean get() = source == "platform"
}
