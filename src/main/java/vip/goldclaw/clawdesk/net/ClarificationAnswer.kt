package vip.goldclaw.clawdesk.net

/** Answer to one clarification question: a chosen option and/or free text. */
data class ClarificationAnswer(
    val questionId: String,
    val optionId: String? = null,
    val text: String? = null,
)
