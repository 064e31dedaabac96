package vip.goldclaw.clawdesk.cards

/** One labelled figure of a live page; label may be empty. */
data class LivePageMetric(val label: String, val value: String)
