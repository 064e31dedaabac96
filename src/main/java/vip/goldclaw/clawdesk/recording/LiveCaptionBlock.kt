/*
 * One caption block keeps the id and start time of its first segment and collects the trimmed
 * texts of the following segments from the same speaker.
 */
package vip.goldclaw.clawdesk.recording

// 按开始时间排序后，把同一说话人的连续非空片段合并为一个字幕块。
data class LiveCaptionBlock(
    val id: Int,
    val speakerIndex: Int,
    val startMs: Int,
    val texts: List<String>,
) {
    companion object {
        /**
         * Sorting by startMs, then id, gives ties a fixed order.
         */
        fun group(segments: List<LiveSegment>): List<LiveCaptionBlock> = buildList {
            segments
                .sortedWith(compareBy(LiveSegment::startMs, LiveSegment::id))
                .forEach { segment ->
                    val text = segment.text.trim()
                    // Blank segments are dropped without ending a run, so speakers 1, blank, 1
                    // still merge.
                    if (text.isEmpty()) return@forEach
                    // 未知说话人按 0 号处理
                    val speaker = segment.speakerIndex ?: 0
                    val previous = lastOrNull()
                    // Only neighbours merge: speakers 1, 1, 2, 1 yield three blocks.
                    if (previous != null && previous.speakerIndex == speaker) {
                        set(lastIndex, previous.copy(texts = previous.texts + text))
                    } else {
                        add(LiveCaptionBlock(segment.id, speaker, segment.startMs, listOf(text)))
                    }
                }
        }
    }
}
