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
            val captionsObj = objOrNull(o, "captions")
            val captions = captionsObj?.let {
                // A missing segments array gives an empty list, while missing speakers stays null.
                // Absent segment fields default to 0 or an empty string.
                val segs = arrOrNull(it, "segments")?.let(::objects)?.map { s ->
                    LiveSegment(
                        id = intOrNull(s, "id") ?: 0,
                        speakerIndex = intOrNull(s, "speaker_index"),
                        startMs = intOrNull(s, "start_ms") ?: 0,
                        endMs = intOrNull(s, "end_ms") ?: 0,
                        text = strOrNull(s, "text") ?: "",
                    )
                } ?: emptyList()

                val speakers = arrOrNull(it, "speakers")?.let(::objects)?.map { sp ->
                    LiveSpeaker(
                        index = intOrNull(sp, "index") ?: 0,
                        name = strOrNull(sp, "name"),
                    )
                }

                LiveCaptions(
                    segments = segs,
                    processedMs = intOrNull(it, "processed_ms"),
                    speakers = speakers,
                )
            }

            val summaryObj = objOrNull(o, "summary")
            val summary = summaryObj?.let {
                val topics = arrOrNull(it, "topics")?.let(::objects)?.map { t ->
                    LiveSummary.Topic(
                        title = strOrNull(t, "title") ?: "",
                        points = arrOrNull(t, "points")?.let(::objects)?.map { p ->
                            LiveSummary.Point(
                                label = strOrNull(p, "label"),
                                text = strOrNull(p, "text") ?: "",
                            )
                        },
                    )
                }

                // Entries may be objects or bare strings. A string becomes a Now with a null atMs,
                // and any other element type is dropped.
                val now = arrOrNull(it, "now")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        when (val x = arr.opt(i)) {
                            is JSONObject -> LiveSummary.Now(
                                atMs = intOrNull(x, "at_ms"),
                                text = strOrNull(x, "text") ?: "",
                            )
                            is String -> LiveSummary.Now(atMs = null, text = x)
                            else -> null
                        }
                    }
                }

                LiveSummary(
                    topics = topics,
                    now = now,
                    updatedAt = strOrNull(it, "updated_at"),
                )
            }

            return LiveState(
                rev = intOrNull(o, "rev"),
                unchanged = boolOrNull(o, "unchanged"),
                status = strOrNull(o, "status"),
                receivedMs = intOrNull(o, "received_ms"),
                nextSeq = intOrNull(o, "next_seq"),
                captions = captions,
                summary = summary,
                quickSummary = strOrNull(o, "quick_summary"),
            )
        }
    }

    /**
     * Fields absent from this update fall back to old. When unchanged is true, captions, summary
     * and quickSummary come from old even if this update carries them. The unchanged flag itself
     * is never inherited from old.
     */
    fun mergedInto(old: LiveState?): LiveState {
        // With no previous state, the update is used as is, null fields included.
        if (old == null) return this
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
