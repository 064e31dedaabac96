package vip.goldclaw.clawdesk.net

/** One choice offered by a clarification question. */
data class ClarificationOption(val id: String, val label: String)
