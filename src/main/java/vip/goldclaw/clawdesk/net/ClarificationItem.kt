package vip.goldclaw.clawdesk.net

/** A clarification card payload with its questions. */
data class ClarificationItem(
    val id: String,
    val taskId: String,
    val status: String,
    val mode: String,
    val questions: List<ClarificationQuestion>,
)
