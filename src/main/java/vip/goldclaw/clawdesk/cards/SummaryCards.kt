package vip.goldclaw.clawdesk.cards

import org.json.JSONObject

/**
 * Parses and formats the SummaryCard fields stamped onto chat messages:
 * `summary_card`, carried either on the chat message row or on the stream
 * `completed` event. Capability id: [CAPABILITY] ("summary-cards").
 *
 * Field shape:
 *   {"source"?: "platform", "title"?: str, "conclusion": str,
 *    "metrics"?: [{"label"?: str, "value": str}]}
 *
 * Lenient: coerce what you can, drop what you can't; only a missing
 * `conclusion` kills the card.
 */
object SummaryCards {
    const val CAPABILITY = "summary-cards"

    // At most this many metrics are read.
    const val MAX_METRICS = 3

    /** Anything without a usable `conclusion` parses to null. */
    fun parse(raw: Any?): SummaryCard? {
        val obj = CardJson.obj(raw) ?: return null
        val conclusion = CardJson.text(obj.opt("conclusion")) ?: return null
        val metrics = mutableListOf<SummaryCard.Metric>()
        // Skipped entries never count toward MAX_METRICS, so a later valid metric can still take a
        // free slot.
        for (item in CardJson.items(obj.opt("metrics"), 16)) {
            // The cap counts kept metrics, not entries read.
            if (metrics.size >= MAX_METRICS) break
            val m = CardJson.obj(item) ?: continue
            val value = CardJson.text(m.opt("value")) ?: continue
            metrics.add(SummaryCard.Metric(label = CardJson.text(m.opt("label")) ?: "", value = value))
        }
        return SummaryCard(
            source = CardJson.text(obj.opt("source"))?.lowercase(),
            title = CardJson.text(obj.opt("title")),
            conclusion = conclusion,
            metrics = metrics,
        )
    }

    /** The card a completed stream event stamped, if any. */
    fun fromCompleted(obj: JSONObject): SummaryCard? {
        for (field in CardJson.completedField(obj, "summary_card")) {
            // The first candidate that parses wins; one that parses to null falls through to the
            // next.
            return parse(field) ?: continue
        }
        return null
    }

    /** Flat text for the copy button's leading paragraph: the titled conclusion,
     * then the metrics on one line. */
    fun plainText(card: SummaryCard): String {
        // With title "Sales" and conclusion "Up", head is "Sales:Up"; with no title it is just the
        // conclusion.
        val head = card.title?.let { "$it:${card.conclusion}" } ?: card.conclusion
        val metricLine = card.metrics.map { m ->
            if (m.label.isEmpty()) m.value else "${m.label} ${m.value}"
        }
        // Metrics ("Revenue", "12") and ("", "3%") give the line "Revenue 12 · 3%".
        return if (metricLine.isEmpty()) head else head + "\n" + metricLine.joinToString(" · ")
    }

    /** Clipboard text for a bubble: the card plus the body, body alone when this
     * bubble carries no card or a platform card. */
    fun copyText(card: SummaryCard?, body: String): String {
        // Platform cards are never copied, only the body.
        if (card == null || card.isPlatform) return body
        // A blank body yields the card text alone, with no trailing blank lines.
        return if (body.isBlank()) plainText(card) else plainText(card) + "\n\n" + body
    }

    /** One comma-joined sentence for the card's accessibility label. */
    fun accessibilityLabel(card: SummaryCard): String {
        val prefix = if (card.isPlatform) "每日小结卡" else "结论卡"
        val parts = mutableListOf(prefix)
        card.title?.let { parts.add(it) }
        parts.add(card.conclusion)
        parts.addAll(
            card.metrics.map { m ->
                if (m.label.isEmpty()) m.value else "${m.label} ${m.value}"
            },
        )
        return parts.joinToString(",")
    }
}
