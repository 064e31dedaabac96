package vip.goldclaw.clawdesk.net

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import vip.goldclaw.clawdesk.cards.TurnCards

object Api {

    // 客户端声明的协议能力。
    private val capsHeaders: Map<String, String> = mapOf(
        "X-Clawdesk-Caps" to "steer,thinking,reply-options,action-cards,summary-cards,live-pages",
    )
    val clientCapsHeaders: Map<String, String>
        get() = capsHeaders

    /** 任务交互的资料版本会话。 */
    class FollowupSession(
        internal val baseUrl: String,
        internal val revision: Long,
    )

    fun enqueueFollowup(
        conversationId: String,
        afterTaskId: String,
        clientId: String,
        message: String,
        fileIds: List<String>,
        session: FollowupSession? = null,
    ): Followup? {
        val j = request(
            method = "POST",
            path = "/api/tasks/followups",
            body = JSONObject()
                .put("conversation_id", conversationId)
                .put("after_task_id", afterTaskId)
                .put("client_id", clientId)
                .put("message", message)
                .put("file_ids", JSONArray(fileIds)),
            timeoutSeconds = 20,
            session = session,
            extraHeaders = capsHeaders,
        ).getJSONObject("followup")
        return parseFollowup(j)
    }

    // 查询排队中的后续消息
    fun followups(
        conversationId: String,
        session: FollowupSession? = null,
    ): List<Followup> = followupsWithQueue(conversationId, session).items

    fun followupsWithQueue(
        conversationId: String,
        session: FollowupSession? = null,
    ): FollowupList {
        val j = request(
            method = "GET",
            path = "/api/tasks/followups?conversation_id=${encodePathSegment(conversationId)}",
            timeoutSeconds = 20,
            session = session,
            extraHeaders = capsHeaders,
        )
        val arr = j.optJSONArray("followups") ?: JSONArray()
        val list = ArrayList<Followup>()
        for (i in 0 until arr.length()) {
            // Non-object entries, and entries that parseFollowup rejects, are dropped rather than
            // failing the whole list.
            val item = arr.optJSONObject(i)?.let { parseFollowup(it) } ?: continue
            list.add(item)
        }
        return FollowupList(list, parseFollowupQueue(j.optJSONObject("queue")))
    }

    fun cancelFollowup(
        id: String,
        session: FollowupSession? = null,
    ): Followup? {
        val j = request(
            method = "DELETE",
            path = "/api/tasks/followups/${encodePathSegment(id)}",
            timeoutSeconds = 20,
            session = session,
        ).getJSONObject("followup")
        return parseFollowup(j)
    }

    fun verifyRetainedFollowup(
        conversationId: String,
        draftId: String,
        message: String,
        fileIds: List<String>,
        session: FollowupSession? = null,
    ): Followup? {
        val j = request(
            method = "POST",
            path = "/api/tasks/followups/verify-retained",
            body = JSONObject()
                .put("conversation_id", conversationId)
                .put("draft_id", draftId)
                .put("message", message)
                .put("file_ids", JSONArray(fileIds)),
            timeoutSeconds = 20,
            session = session,
        )
        // Only a JSON boolean true counts as a match; a missing key or the string "true" returns
        // null. Once matched, a missing or unparseable followup is an error rather than a silent
        // null.
        if (j.opt("matched") != true) return null
        return parseFollowup(
            j.optJSONObject("followup") ?: throw IOException("核对回执不完整")
        ) ?: throw IOException("核对回执不完整")
    }

    internal fun parseToolResults(value: Any?): List<ToolResult> {
        val arr = value as? JSONArray ?: return emptyList()
        val out = ArrayList<ToolResult>()
        // The cap is on input positions, so skipped entries still count: at most the first 10
        // array slots are examined, even if fewer than 10 results come out.
        for (i in 0 until minOf(arr.length(), 10)) {
            val j = arr.opt(i) as? JSONObject ?: continue
            val title = j.opt("title") as? String ?: continue
            val url = j.opt("url") as? String ?: continue
            val domain = j.opt("domain") as? String ?: continue
            if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url) ||
                url.length > 2048 || domain.isEmpty() || domain.length > 253
            ) continue
            // The title is cut to 120 chars, and an empty title falls back to the domain.
            out.add(ToolResult(title.take(120).ifEmpty { domain }, url, domain))
        }
        return out
    }

    internal fun parseThinking(j: JSONObject): ThinkingUpdate? {
        // An absent or null block, a value that is not a number, or a negative value all mean
        // there is no update.
        if (!j.has("block") || j.isNull("block")) return null
        val block = j.optInt("block", -1)
        if (block < 0) return null
        return ThinkingUpdate(
            block = block,
            text = j.str("text"),
            reset = j.optBoolean("reset", false),
            durationMs = j.optLong("duration_ms", 0).coerceAtLeast(0),
            thinkingMs = j.optLong("thinking_ms", 0).coerceAtLeast(0),
            completed = j.optBoolean("done", false),
            truncated = j.optBoolean("truncated", false),
        )
    }

    internal fun parseDeliveryReceipt(j: JSONObject?): DeliveryReceipt? {
        // All four fixed fields must match exactly, or the whole receipt is ignored. A state
        // outside the four known values also yields null.
        if (j == null || j.str("channel") != "wechat" ||
            j.str("payload_scope") != "text" ||
            j.str("recipient_delivery") != "unknown" ||
            j.str("attachments") != "not_checked"
        ) return null
        val state = j.str("state").takeIf { it in listOf("sending", "accepted", "rejected", "unknown") }
            ?: return null
        return DeliveryReceipt(state)
    }

    internal fun parseProcess(j: JSONObject?): ProcessSnapshot? {
        j ?: return null
        // Snapshots of any version other than 1 are discarded whole. Note that orderComplete
        // defaults to true while truncated defaults to false.
        if (j.optInt("version", 0) != 1) return null
        val wire = j.optJSONArray("items") ?: JSONArray()
        val revision = j.optInt("revision", 0)
        val items = ArrayList<ProcessItem>()
        for (i in 0 until wire.length()) {
            val item = wire.optJSONObject(i) ?: continue
            val kind = item.str("kind")
            val text = item.str("text")
            val name = item.str("name")
            val phase = item.str("phase")
            val icon = item.str("detail")
            val durationMs = item.intOrNull("duration_ms")
            val truncated = item.optBoolean("truncated", false)
            items.add(
                ProcessItem(
                    kind = kind,
                    text = text,
                    name = name,
                    phase = phase,
                    detail = icon,
                    durationMs = durationMs,
                    truncated = truncated,
                    results = if (kind == "tool" && phase == "result") {
                        parseToolResults(item.opt("results"))
                    } else {
                        emptyList()
                    },
                )
            )
        }
        return ProcessSnapshot(
            revision = revision,
            items = items,
            truncated = j.optBoolean("truncated"),
            orderComplete = j.optBoolean("order_complete", true),
            thinkingTruncated = j.optBoolean("thinking_truncated", false),
        )
    }

    // 依次取顶层、task、task.output 中第一组非空的回复选项
    internal fun parseCompletedReplyOptions(obj: JSONObject): List<String> {
        val task = obj.optJSONObject("task")
        // The first non-empty list wins, so an empty top-level list does not hide the task's or
        // output's options.
        return listOf(
            obj.opt("reply_options"),
            task?.opt("reply_options"),
            task?.optJSONObject("output")?.opt("reply_options"),
        ).firstNotNullOfOrNull { value -> parseReplyOptions(value).takeIf { it.isNotEmpty() } }
            ?: emptyList()
    }

    fun stripStoppedSuffix(content: String): String {
        val trimmed = content.trimEnd()
        // The suffix is tested after trimming only the end, and the result is trimmed on both
        // sides. For example, "done (已停止)\n" becomes "done", and "  done  " becomes "done".
        val stripped = if (trimmed.endsWith("(已停止)")) {
            trimmed.removeSuffix("(已停止)")
        } else {
            content
        }
        return stripped.trim()
    }

    // ===== 取消任务 =====

    fun cancelTask(taskId: String) {
        request(
            method = "POST",
            path = "/api/tasks/${encodePathSegment(taskId)}/cancel",
            timeoutSeconds = 20,
        )
    }

    // ===== 查询任务 =====

    fun task(id: String, session: FollowupSession? = null): TaskStatus {
        val j = request(
            method = "GET",
            path = "/api/tasks/${encodePathSegment(id)}",
            timeoutSeconds = 20,
            session = session,
            extraHeaders = capsHeaders,
        )
        // A body without a task object is reported as status 0 with code BAD_RESPONSE.
        val task = j.optJSONObject("task")
            ?: throw ApiError(status = 0, code = "BAD_RESPONSE", message = "任务状态无法解析")
        val output = task.optJSONObject("output")
        // Top-level tool_calls are preferred over the task's copy, and calls without a tool name
        // are dropped.
        val rawCalls = j.optJSONArray("tool_calls")
            ?: task.optJSONArray("tool_calls")
            ?: JSONArray()
        val calls = ArrayList<TaskToolCall>()
        for (i in 0 until rawCalls.length()) {
            val c = rawCalls.optJSONObject(i) ?: continue
            val tool = c.str("tool")
            if (tool.isEmpty()) continue
            calls.add(
                TaskToolCall(
                    tool = tool,
                    startedAt = c.strOrNull("started_at"),
                    durationMs = c.intOrNull("duration_ms"),
                )
            )
        }
        return TaskStatus(
            status = task.str("status"),
            content = output?.strOrNull("content"),
            usage = parseUsage(task.optJSONObject("usage"), output),
            toolCalls = calls,
            errorCode = run {
                // A version-1 presentation in the "stopped" state overrides any error code.
                // Otherwise the top-level error_code wins, then the task's own, then
                // task.error.code.
                val presentation = task.optJSONObject("presentation")
                if (presentation != null && presentation.optInt("version") == 1 &&
                    presentation.optString("state") == "stopped"
                ) {
                    "TASK_STOPPED"
                } else {
                    j.strOrNull("error_code")
                        ?: task.strOrNull("error_code")
                        ?: task.optJSONObject("error")?.strOrNull("code")
                }
            },
            processTimeline = parseProcess(j.optJSONObject("process_timeline")),
            deliveryReceipt = parseDeliveryReceipt(j.optJSONObject("delivery_receipt")),
            logicalWorkState = j.optJSONObject("logical_work")?.strOrNull("state"),
            logicalWorkQuestionId = j.optJSONObject("logical_work")?.strOrNull("question_id"),
            logicalContinued = j.optJSONObject("logical_work")?.let {
                // This is three-valued: null when the key is absent, so "not reported" stays
                // distinct from false.
                if (it.has("continued")) it.optBoolean("continued") else null
            },
            clarificationUnavailable = j.optBoolean("clarification_unavailable", false),
            replyOptions = parseCompletedReplyOptions(j),
            turnCards = TurnCards.fromCompleted(j),
        )
    }

}
