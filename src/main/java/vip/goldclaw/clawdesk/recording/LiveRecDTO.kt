/*
 * Turns a JSON payload of recordings into immutable Kotlin values. parseList takes the
 * `recordings` array and maps each object through parse, which copies snake_case keys into
 * camelCase properties. A nested Live is built only when a `live` object is present. Both
 * functions are stateless.
 */
package vip.goldclaw.clawdesk.recording

import org.json.JSONObject

/**
 * The id and status fields fall back to "" via orEmpty, so they are non-null even when their keys
 * are missing; all other fields stay null.
 */
data class LiveRecDTO(
    val id: String,
    val title: String? = null,
    val status: String,
    val conversationId: String? = null,
    val durationMs: Int? = null,
    val live: Live? = null,
) {

    /**
     * Millisecond fields are Int, which caps them near 2147483647 ms, about 24.8 days.
     */
    data class Live(
        val nextSeq: Int? = null,
        val partMs: Int? = null,
        val maxPartBytes: Int? = null,
        val sampleRate: Int? = null,
        val format: String? = null,
        val input: String? = null,
        val source: String? = null,
        val startedAt: String? = null,
        val lastPartAt: String? = null,
        val receivedMs: Int? = null,
    )

    companion object {
        /** Parses one `recordings[]` element; tolerant of absent / null fields. */
        fun parse(o: JSONObject): LiveRecDTO = LiveRecDTO(
            id = o.strOrNull("id").orEmpty(),
            title = o.strOrNull("title"),
            status = o.strOrNull("status").orEmpty(),
            conversationId = o.strOrNull("conversation_id"),
            durationMs = o.intOrNull("duration_ms"),
            live = o.objOrNull("live")?.let {
                // Reached only when objOrNull yields an object; otherwise live is null.
                Live(
                    nextSeq = it.intOrNull("next_seq"),
                    partMs = it.intOrNull("part_ms"),
                    maxPartBytes = it.intOrNull("max_part_bytes"),
                    sampleRate = it.intOrNull("sample_rate"),
                    format = it.strOrNull("format"),
                    input = it.strOrNull("input"),
                    source = it.strOrNull("source"),
                    startedAt = it.strOrNull("started_at"),
                    lastPartAt = it.strOrNull("last_part_at"),
                    receivedMs = it.intOrNull("received_ms"),
                )
            },
        )

        /** Parses the `recordings` array of [data]; empty when it is absent. */
        fun parseList(data: JSONObject): List<LiveRecDTO> =
            data.arrOrNull("recordings")
                ?.objects()
                ?.map { parse(it) }
                ?: emptyList()
    }
}
