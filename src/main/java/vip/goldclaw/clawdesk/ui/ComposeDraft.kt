/*
 * Immutable message draft; with forwardUid null, no forwarded source is referenced.
 */
package vip.goldclaw.clawdesk.ui

internal data class ComposeDraft(
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val forwardUid: Int? = null,
    val forwardFolder: String = "inbox",
    val forwardAttachmentCount: Int = 0,
)
