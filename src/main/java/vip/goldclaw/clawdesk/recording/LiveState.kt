/*
 * Turns a JSON snapshot of a live recording session into an immutable state, then merges each
 * newer snapshot over the state already held. parse builds the nested captions and summary objects
 * and fills a missing id, time or text with 0 or an empty string. mergedInto keeps the old value
 * of any top-level field that the new snapshot leaves null. When unchanged is true, it takes
 * captions, summary and quick summary from the old state as they are. Otherwise, new captions that
 * arrive without a new summary clear the old summary and quick summary.
 */
package vip.goldclaw.clawdesk.recording

import org.json.JSONObject

data class LiveState(
    val rev: Int? = null,
    val unchanged: Boolean? = null,
    val status: String? = null,
    val receivedMs: Int? = null,
    val nextSeq: Int? = null,
    val captions: LiveCaptions? = null,
    val summary: LiveSummary? = null,
    val quickSummary: String? = null,
) {
    companion object {
        fun parse(o: JSONObject): LiveState {
            val captionsObj = o.objOrNull("captions")
            val captions = captionsObj?.let {
                // A missing segments array gives an empty list, but a missing speakers array
                // leaves speakers null.
                val segs = it.arrOrNull("segments")?.objects()?.map { s ->
                    LiveSegment(
                        id = s.intOrNull("id") ?: 0,
                        speakerIndex = s.intOrNull("speaker_index"),
                        startMs = s.intOrNull("start_ms") ?: 0,
                        endMs = s.intOrNull("end_ms") ?: 0,
                        text = s.strOrNull("text") ?: "",
                    )
                } ?: emptyList()

                val speakers = it.arrOrNull("speakers")?.objects()?.map { sp ->
                    LiveSpeaker(
                        index = sp.intOrNull("index") ?: 0,
                        name = sp.strOrNull("name"),
                    )
                }

                LiveCaptions(
                    segments = segs,
                    processedMs = it.intOrNull("processed_ms"),
                    speakers = speakers,
                )
            }

            val summaryObj = o.objOrNull("summary")
            val summary = summaryObj?.let {
                val topics = it.arrOrNull("topics")?.objects()?.map { t ->
                    LiveSummary.Topic(
                        title = t.strOrNull("title") ?: "",
                        points = t.arrOrNull("points")?.objects()?.map { p ->
                            LiveSummary.Point(
                                label = p.strOrNull("label"),
                                text = p.strOrNull("text") ?: "",
                            )
                        },
                    )
                }

                // Each entry of now may be an object with at_ms and text, or a bare string, which
                // gets a null time. mapNotNull drops any other entry type.
                val now = it.arrOrNull("now")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        when (val x = arr.opt(i)) {
                            is JSONObject -> LiveSummary.Now(
                                atMs = x.intOrNull("at_ms"),
                                text = x.strOrNull("text") ?: "",
                            )
                            is String -> LiveSummary.Now(atMs = null, text = x)
                            else -> null
                        }
                    }
                }

                LiveSummary(
                    topics = topics,
                    now = now,
                    updatedAt = it.strOrNull("updated_at"),
                )
            }

            return LiveState(
                rev = o.intOrNull("rev"),
                unchanged = o.boolOrNull("unchanged"),
                status = o.strOrNull("status"),
                receivedMs = o.intOrNull("received_ms"),
                nextSeq = o.intOrNull("next_seq"),
                captions = captions,
                summary = summary,
                quickSummary = o.strOrNull("quick_summary"),
            )
        }
    }

    /**
     * If old is null, the new snapshot is returned unchanged. For example, if old has rev 3 and
     * status "live", and the new snapshot has rev 4, no status and unchanged true, the result has
     * rev 4, status "live", and old's captions and summaries.
     */
    fun mergedInto(old: LiveState?): LiveState {
        if (old == null) return this
        // Only an explicit true counts here, so null and false both take the normal merge path.
        // The result stores the new unchanged value as it came, without falling back to old.
        val unchanged = this.unchanged == true
        return LiveState(
            rev = rev ?: old.rev,
            unchanged = this.unchanged,
            status = status ?: old.status,
            receivedMs = receivedMs ?: old.receivedMs,
            nextSeq = nextSeq ?: old.nextSeq,
            captions = if (unchanged) old.captions else (captions ?: old.captions),
            summary = if (unchanged) old.summary else (summary ?: if (captions != null) null else old.summary),
            quickSummary = if (unchanged) old.quickSummary else (quickSummary ?: if (captions != null) null else old.quickSummary),
        )
    }
}
