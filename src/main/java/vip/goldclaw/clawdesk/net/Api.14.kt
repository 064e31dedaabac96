package vip.goldclaw.clawdesk.net

// Nested data types for process items and snapshots, raw responses, reminders and remote files.
class Api {
    /**
     * Omitting truncated and results gives false and an empty list.
     */
    data class ProcessItem(
        val kind: String,
        val text: String,
        val name: String,
        val phase: String,
        val detail: String,
        val durationMs: Int?,
        val truncated: Boolean = false,
        val results: List<ToolResult> = emptyList()
    )

    data class ProcessSnapshot(
        val revision: Int,
        val items: List<ProcessItem>,
        val truncated: Boolean,
        val orderComplete: Boolean,
        val thinkingTruncated: Boolean = false
    )

    /**
     * Plain class rather than a data class, so equality is by reference and there is no generated
     * copy or readable toString.
     */
    class RawResponse(
        val status: Int,
        val text: String
    )

    /**
     * Omitting the trailing fields gives null lastError, oneShot false and null scheduleExpr.
     */
    data class Reminder(
        val id: String,
        val name: String,
        val scheduleText: String,
        val content: String,
        val delivery: String,
        val nextRunAt: String?,
        val enabled: Boolean,
        val lastStatus: String?,
        val lastError: String? = null,
        val oneShot: Boolean = false,
        val scheduleExpr: String? = null
    )

    data class RemoteFile(
        val id: String,
        val name: String,
        val sizeBytes: Long?,
        val createdAt: String?,
        val mimeType: String?,
        val category: String? = null,
        val thumbnailPath: String? = null
    )

}
