/*
 * Holds one action awaiting a decision, always with an email payload; timestamps and error stay
 * null when absent.
 */
package vip.goldclaw.clawdesk.cards

data class PendingAction(
    val id: String,
    val kind: String = "email",
    val status: String,
    val email: Email,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val decidedAt: String? = null,
    val error: String? = null,
) {
    /**
     * Optional recipient and attachment lists default to empty, never null.
     */
    data class Email(
        val to: List<String>,
        val cc: List<String> = emptyList(),
        val bcc: List<String> = emptyList(),
        val subject: String,
        val text: String,
        val hasHtml: Boolean = false,
        val attachments: List<String> = emptyList(),
    )
}
