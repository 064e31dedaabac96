/*
 * Sheet variants: report or feedback carrying quoted text, or a link with callback.
 */
package vip.goldclaw.clawdesk.ui

sealed interface ChatSheet {
    data class Report(val quoted: String) : ChatSheet
    data class Feedback(val quoted: String) : ChatSheet
    class Link(val url: String, val onCopied: () -> Unit) : ChatSheet
}
