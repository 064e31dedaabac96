package vip.goldclaw.clawdesk.recording

// 录制字幕：字幕片段、已处理时长和可选的说话人列表。
data class LiveCaptions(
    val segments: List<LiveSegment>,
    val processedMs: Int?,
    val speakers: List<LiveSpeaker>?,
)
