/*
 * Pairs an integer index with a nullable name; data-class equality compares both fields.
 */
package vip.goldclaw.clawdesk.recording

data class LiveSpeaker(
    val index: Int,
    val name: String?
)
