/*
 * One transcript segment, with an optional speaker, its millisecond span and text.
 */
package vip.goldclaw.clawdesk.recording

data class LiveSegment(
    val id: Int,
    val speakerIndex: Int?,
    val startMs: Int,
    val endMs: Int,
    val text: String,
)
