/*
 * A clarification question's prompt, choice options and free-text permission flag.
 */
package vip.goldclaw.clawdesk.net

data class ClarificationQuestion(
    val id: String,
    val prompt: String,
    val options: List<vip.goldclaw.clawdesk.net.ClarificationOption>,
    val allowFreeText: Boolean,
)
