package vip.goldclaw.clawdesk.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import vip.goldclaw.clawdesk.TurnUsage
import vip.goldclaw.clawdesk.cards.TurnCards

object Api {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // 能力协商:声明本端支持的增强能力
    private val capsHeaders = mapOf("X-Clawdesk-Caps" to "steer,thinking,reply-options,action-cards,summary-cards,live-pages")

    /** 请求所用的会话快照:服务地址与会话版本。 */
    class FollowupSession(internal val baseUrl: String, internal val revision: Long)

    // SSE 流式发送任务;onTool(name, phase, detail, durationMs) 展示步骤时间轴。
    // onToolResults(toolName, results):result 阶段的工具结果,为空时不回调。
    // onCards:task.completed 里的行动/摘要卡,为空时不回调。
    // onReplyOptions:task.completed 里的回复建议,为空时不回调。
    // session:可选的会话快照,首次请求、401 重试和刷新都用同一快照;为空时取当前会话。
    fun streamTask(
        conversationId: String,
        message: String,
        fileIds: List<String> = emptyList(),
        onStarted: (String) -> Unit,
        onText: (String) -> Unit,
        onReset: (String) -> Unit,
        // 插话已送达:followupId 来自 task.steer,clientId 可为空。
        onSteer: (followupId: String, clientId: String?) -> Unit,
        onTool: (name: String, phase: String, detail: String?, durationMs: Int?) -> Unit,
        onFinal: (content: String) -> Unit,
        // 完成态的用量快照。
        onUsage: (TurnUsage) -> Unit,
        onTitle: (String) -> Unit,
        onProcess: (ProcessSnapshot) -> Unit,
        onThinking: (ThinkingUpdate) -> Unit,
        onToolResults: (String, List<ToolResult>) -> Unit,
        onReplyOptions: (List<String>) -> Unit,
        onCards: (TurnCards) -> Unit,
        session: FollowupSession? = null,
    ) {
        val body = JSONObject().put("conversation_id", conversationId).put("message", message)
        if (fileIds.isNotEmpty()) body.put("file_ids", JSONArray(fileIds)) // 本轮附带的文件
        // Derived from the shared client, which has no read timeout. Streaming gets 180 s, so a
        // gap of 180 s with no bytes fails the read.
        val stream = client.newBuilder().readTimeout(180, TimeUnit.SECONDS).build()
        val initialSession = session ?: captureRequestSession()
        var r = stream.newCall(
            buildSessionRequest(initialSession, "POST", "/api/tasks/stream", body, true, capsHeaders)
        ).execute()
        // Retry happens only once, with the same session snapshot. A second 401 falls through to
        // the failure branch below.
        if (r.code == 401) { // access 过期 → 刷新后重放一次
            // Close the first response before replaying, so its connection is released.
            r.close()
            if (!refreshSession(initialSession)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            r = stream.newCall(
                buildSessionRequest(initialSession, "POST", "/api/tasks/stream", body, true, capsHeaders)
            ).execute()
        }
        r.use {
            if (!it.isSuccessful) {
                val text = it.body?.string()
                // The error body may be missing or not JSON. Then err is null, and the code falls
                // back to STREAM_FAILED with the HTTP status in the message.
                val err = runCatching { JSONObject(text ?: "").optJSONObject("error") }.getOrNull()
                throw ApiError(
                    it.code, err?.str("code")?.ifEmpty { null } ?: "STREAM_FAILED",
                    err?.str("message")?.ifEmpty { null } ?: "请求失败(${it.code})",
                    draftId = err?.optJSONObject("details")?.strOrNull("draft_id"),
                )
            }
            val source = it.body?.source() ?: throw IOException("回复流为空")
            val streamCompletion = TaskStreamCompletion()
            // The event name sticks until the next "event:" line. Blank lines and other fields
            // don't clear it, so each data line goes by the most recent event name.
            var event = ""
            while (true) {
                // 流在 [DONE] 之前结束视为中途断开。
                val line = source.readUtf8Line()
                    ?: throw IOException("回复流在收口前断开")
                when {
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> {
                        val data = line.removePrefix("data:").trim()
                        // [DONE] is the only normal way out of the loop.
                        if (data == "[DONE]") { streamCompletion.done(); break }
                        // Data lines that aren't valid JSON are skipped, not treated as fatal.
                        val obj = runCatching { JSONObject(data) }.getOrNull() ?: continue
                        when (event) {
                            "task.started" -> obj.str("task_id")?.ifEmpty { null }?.let(onStarted)
                            "assistant.delta" -> obj.str("content")?.ifEmpty { null }?.let { content ->
                                if (obj.optBoolean("reset", false)) onReset(content) else onText(content)
                            }
                            "task.completed" -> {
                                val st = obj.optJSONObject("task")
                                // The completion status is recorded before any of the completion
                                // callbacks run.
                                streamCompletion.completed(st?.str("status"))
                                st?.optJSONObject("output")?.str("content")?.ifEmpty { null }?.let(onFinal)
                                obj.optJSONObject("task")?.let { t ->
                                    parseUsage(t.optJSONObject("usage"), t.optJSONObject("output"))?.let(onUsage)
                                }
                                obj.str("conversation_title")?.ifEmpty { null }?.let(onTitle)
                                parseCompletedReplyOptions(obj).takeIf { it.isNotEmpty() }?.let(onReplyOptions)
                                TurnCards.fromCompleted(obj).takeIf { !it.isEmpty }?.let(onCards)
                            }
                            "task.steer" -> {
                                // 只有 consumed 才算送达。
                                if (obj.str("state") == "consumed") {
                                    obj.str("followup_id")?.ifEmpty { null }?.let { id ->
                                        onSteer(id, obj.strOrNull("client_id"))
                                    }
                                }
                            }
                            "task.tool" -> obj.str("name")?.ifEmpty { null }?.let { n ->
                                val phase = obj.str("phase")?.ifEmpty { null } ?: "start"
                                // duration_ms 缺失或为 null 时记为 null。
                                val duration = if (obj.isNull("duration_ms")) null else obj.optInt("duration_ms")
                                onTool(n, phase, obj.str("detail"), duration)
                                // Results are parsed only in the result phase, after onTool has
                                // run for the same event.
                                if (phase == "result") parseToolResults(obj.opt("results")).takeIf { it.isNotEmpty() }
                                    ?.let { onToolResults(n, it) }
                            }
                            "task.timeline" -> parseProcess(obj)?.let(onProcess)
                            "task.thinking" -> parseThinking(obj)?.let(onThinking)
                            "task.failed" -> {
                                val code = obj.str("code")?.ifEmpty { null } ?: "TASK_FAILED"
                                // A failure event ends the whole call with status 0. Partial
                                // content is kept only for TASK_STOPPED, and it is dropped if it
                                // is empty once the suffix is stripped.
                                throw ApiError(
                                    0,
                                    code,
                                    obj.str("message")?.ifEmpty { null } ?: "任务失败",
                                    if (code == "TASK_STOPPED") obj.str("partial_content")?.let(::stripStoppedSuffix)?.ifEmpty { null } else null,
                                    draftId = obj.strOrNull("draft_id"),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /** 合规披露:模型列表、声明与备案号。 */
    data class AiDisclosure(
        val models: List<DisclosedModel>,
        val statement: String?,
        val icpNumber: String?,
    )

    /** 助理形象图拉取结果:有图 / 无图 / 未变。 */
    sealed class AvatarFetch {
        object Absent : AvatarFetch()
        class Found(val bytes: ByteArray) : AvatarFetch()
        object Unchanged : AvatarFetch()
    }

    data class BrainOverview(
        val enabled: Boolean,
        val pages: List<BrainPage>,
        val pausedReason: String?,
    )
}
