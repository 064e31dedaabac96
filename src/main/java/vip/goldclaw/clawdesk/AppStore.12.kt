package vip.goldclaw.clawdesk

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.task.TaskActivityService
import vip.goldclaw.clawdesk.ui.LiveMarkFeed
import vip.goldclaw.clawdesk.ui.LiveThinkingBlock
import vip.goldclaw.clawdesk.ui.LiveToolMark
import vip.goldclaw.clawdesk.ui.ProcessLine

class AppStore : ViewModel() {

    /** 本轮回复气泡的快照；最终文本落定时按 id 同步更新。 */
    internal var activeTurnReply: ChatMsg? = null
    private var authGeneration = 0

    /** 进行中任务的 id；流结束时清空。 */
    internal var currentTaskId: String? = null

    /** 尚未处理的停止请求；流结束时清掉。 */
    internal var pendingStop = false

    /** 恢复轮询的唤醒信号：每轮最多等 5 秒，收到它就立刻再查一次。 */
    internal val recoverWake: Channel<Unit> = Channel(Channel.CONFLATED)
    private val messages: SnapshotStateList<ChatMsg> = mutableStateListOf()

    /**
     * 本轮 turn 已发生的所有 tool calls 时间线，按发生顺序 append。
     * thinking 不进这里——thinking 是独立分组。
     */
    private val toolSteps: SnapshotStateList<ToolStep> = mutableStateListOf()

    private val liveToolMarks: SnapshotStateList<LiveToolMark> = mutableStateListOf()

    /** 本轮实时的 extended thinking 块（一轮可能多块）。 */
    private val liveThinking: SnapshotStateList<LiveThinkingBlock> = mutableStateListOf()

    private val reveal: ReplyReveal = ReplyReveal()

    /**
     * 把最终文本写回指定回复。去掉空白后内容相同就不替换气泡，
     * 避免只差空白时整条重绘；无论是否替换都结束逐字展示。
     */
    private fun applyFinalText(replyId: String, text: String) {
        activeTurnReply?.takeIf { it.id == replyId }?.let { activeTurnReply = it.copy(text = text) }
        val idx = messages.indexOfFirst { it.id == replyId }
        // When the reply is no longer in the list, the function returns before reveal.end, so
        // reveal is not ended on this path.
        if (idx < 0) return
        val squash = { x: String -> x.filterNot { it.isWhitespace() } }
        if (squash(messages[idx].text) != squash(text)) {
            messages[idx] = messages[idx].copy(text = text)
        }
        reveal.end()
    }

    // ------------------------- 重启后续接 ----------------------------------

    /**
     * 断线后轮询任务直到拿到结果：超时、账号变更都返回失败；
     * 每次 Pending 后最多等 5 秒，或被 [recoverWake] 提前唤醒。
     */
    private suspend fun recoverTurn(
        taskId: String,
        replyId: String,
        userId: String,
        accountGeneration: Int,
        timeoutMs: Long = 900_000L,
    ): TaskPoll {
        recovering = true
        try {
            // 先清掉积压的唤醒信号
            while (recoverWake.tryReceive().isSuccess) {
            }
            // Any wake signals left from earlier make the first five-second wait below return at
            // once. They are drained before the deadline starts so the first Pending result really
            // waits.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                if (System.currentTimeMillis() >= deadline) {
                    return TaskPoll.Failed("连接断了之后没等到结果;稍后重新打开这个会话就能看到它做完的内容")
                }
                // A sign-in change bumps authGeneration, so a poll started under the old account
                // stops here and never writes into the new session.
                if (authGeneration != accountGeneration) {
                    return TaskPoll.Failed("登录账号已变更")
                }
                val poll = pollTaskOnce(taskId, replyId, userId)
                if (poll != TaskPoll.Pending) return poll
                // If no wake arrives within 5 s, null comes back and the loop polls again. Because
                // the channel is CONFLATED, several wakes sent during one poll count as a single
                // early retry.
                withTimeoutOrNull(5000L) { recoverWake.receive() }
            }
        } finally {
            // This runs on every exit, including cancellation and the early Failed returns, so
            // recovering is never left set.
            recovering = false
        }
    }

    /**
     * 用服务端记录的 tool calls 校正本地 toolSteps：能对上的补上耗时，
     * 本地没见过的补进来，再按 startedAt 重排。
     */
    private fun reconcileToolSteps(calls: List<Api.TaskToolCall>) {
        if (calls.isEmpty()) return
        // 按 name 取第一个尚未认领的 step——服务端只给 tool 的 name + duration，
        // 没有本地 id 可供精确匹配。
        val claimed = HashSet<Int>()
        val adds = ArrayList<ToolStep>()
        for (call in calls) {
            // Matching is by name only, first unclaimed index first. With two local "search" steps
            // and two server "search" calls, the first call takes step 0 and the second takes step
            // 1.
            val matchIdx = toolSteps.indices.firstOrNull { idx ->
                idx !in claimed && toolSteps[idx].name == call.tool
            }
            if (matchIdx != null) {
                claimed.add(matchIdx)
                val dur = call.durationMs
                if (dur != null) {
                    // settled = false clears the flag that settleToolSteps sets, because a server
                    // duration replaces the locally frozen estimate.
                    toolSteps[matchIdx] = toolSteps[matchIdx].copy(durationMs = dur, done = true, settled = false)
                }
            } else {
                // 服务端有、客户端没见过 —— 通常是重启后才追到的。startedAt 从
                // 服务端时间反算，算不出用现在兜底；时间线时间信息丢一点没关系，
                // 至少"发生过"能显示出来。
                val started = ChatTime.parse(call.startedAt) ?: System.currentTimeMillis()
                adds.add(
                    ToolStep(
                        name = call.tool,
                        detail = "",
                        startedAt = started,
                        durationMs = call.durationMs,
                        done = call.durationMs != null,
                    ),
                )
            }
        }
        if (adds.isNotEmpty()) {
            // 按 startedAt 重排，保持时间轴。
            val merged = (toolSteps + adds).sortedBy { it.startedAt }
            toolSteps.clear()
            toolSteps.addAll(merged)
        }
    }

    /**
     * 把 tool 执行结果塞到对应 step 上。
     *
     * 匹配策略：最后一个 name 相同且已完成的 step；results 为空时不动。
     */
    fun noteToolResults(name: String, results: List<Api.ToolResult>) {
        // Only a step that has already ended can take results. A result that arrives before its
        // end event is dropped.
        val idx = toolSteps.indexOfLast { it.name == name && it.done }
        if (idx < 0 || results.isEmpty()) return
        toolSteps[idx] = toolSteps[idx].copy(results = results)
    }

    /**
     * 一轮 thinking 事件更新（update 驱动）。block<0 忽略；
     * 合并逻辑全交给纯函数 [ProcessLine.apply]，本处只做 Compose 状态回写。
     */
    fun noteThinking(update: Api.ThinkingUpdate) {
        if (update.block < 0) return
        val merged = ProcessLine.apply(liveThinking.toList(), update)
        liveThinking.clear(); liveThinking.addAll(merged)
    }

    /**
     * tool 标记落到 live feed 的入口。标记判定交给纯函数 [LiveMarkFeed]，
     * 本处只做 Compose 状态回写。
     *
     * 开始阶段：用调用名映射中文动词写进"进行中"提示并追加 step；
     * 流式进行中时同步进常驻通知。结束阶段：清提示并收尾对应 step。
     */
    fun noteTool(name: String, phase: String, detail: String, durationMs: Int?) {
        // Marks attach only while a streaming assistant bubble exists. Otherwise only the step
        // timeline is updated.
        val bubble = messages.lastOrNull { it.role == "assistant" && it.streaming }
        if (bubble != null) {
            // 把标记按当前文本长度锚到这条气泡上
            LiveMarkFeed.tool(
                liveToolMarks, name, phase, bubble.text.length,
            ) { i -> reveal.noteMark(bubble.id, i) }
        }
        if (phase == "result" || phase == "end") {
            toolHint = null
            // 按 name 从尾往前找最后一个还没结束的 step
            val idx = toolSteps.indexOfLast { it.name == name && !it.done }
            if (idx >= 0) {
                val srcStart = toolSteps[idx].startedAt
                // 服务端 duration 优先；没就用客户端 wall-clock 兜底
                val dur = durationMs ?: (System.currentTimeMillis() - srcStart).toInt()
                toolSteps[idx] = toolSteps[idx].copy(
                    detail = if (detail.isNotEmpty()) detail else toolSteps[idx].detail,
                    durationMs = dur,
                    done = true,
                )
            }
        } else {
            toolHint = "正在" + ToolLabels.label(name)
            toolSteps.add(
                ToolStep(
                    name = name,
                    detail = detail,
                    startedAt = System.currentTimeMillis(),
                ),
            )
            // 息屏也得看得见做到哪了:把"进行中"名同步进常驻通知
            if (streaming) TaskActivityService.note("正在" + ToolLabels.label(name))
        }
    }

    /**
     * 收尾阶段把所有还没见到结束事件的 step 一口气 freeze 掉：
     * 用当前 wall-clock 冻结耗时，并标成 settled。已完成的 step 不动。
     */
    fun settleToolSteps(now: Long = System.currentTimeMillis()) {
        toolHint = null
        for (i in toolSteps.indices) {
            val cur = toolSteps[i]
            if (!cur.done) {
                toolSteps[i] = cur.copy(
                    durationMs = (now - cur.startedAt).coerceAtLeast(0).toInt(),
                    done = true,
                    settled = true,
                )
            }
        }
    }

    /**
     * 一轮 tool 时间轴的**墙钟**总耗时（ms）= max(startedAt+durationMs) − min(startedAt)。
     *
     * 不能简单把每步 duration 相加：并发 tool 的时间段会重叠，直接求和会把
     * 同一段时间重复计入。0 = 没有时间轴。
     */
    fun toolTimelineWallMs(): Int {
        val start = toolSteps.minOfOrNull { it.startedAt } ?: return 0
        // A step with no duration counts only at its startedAt. For example, steps at 1000 (500
        // ms) and 1200 (800 ms) span 1000..2000 and give 1000, not the 1300 a plain sum would
        // give.
        val end = toolSteps.maxOfOrNull { it.startedAt + (it.durationMs ?: 0) } ?: start
        return (end - start).coerceAtLeast(0).toInt()
    }

    /**
     * 结束一轮流式：复位流式状态、冻结 tool steps，并把目标气泡标成完成；
     * 有 error 时把它追加到气泡文本后。没给 replyId 就取最后一条流式中的 assistant 气泡。
     */
    private fun finishStreaming(error: String?, replyId: String? = null) {
        streaming = false
        recovering = false
        stopping = false
        pendingStop = false
        currentTaskId = null
        settleToolSteps()
        toolHint = null
        // The reveal finishes normally only on a clean end with a known reply. Errors and
        // unspecified targets cut it off.
        if (error == null && replyId != null) {
            reveal.finish(replyId, null)
        } else {
            reveal.end()
        }

        val targetIndex = if (replyId != null) {
            messages.indexOfFirst { it.id == replyId }
        } else {
            messages.indexOfLast { it.role == "assistant" && it.streaming }
        }

        if (targetIndex >= 0) {
            val m = messages[targetIndex]
            // 错误本身已以 ⚠️ 开头时不再叠加前缀
            val prefix = if (error?.trimStart()?.startsWith("⚠️") == true) "" else "⚠️ "
            messages[targetIndex] = if (error != null) {
                // The blank-line separator is added only after existing text, so an empty bubble
                // becomes just "⚠️ " plus the error.
                m.copy(text = m.text + (if (m.text.isEmpty()) "" else "\n\n") + prefix + error, streaming = false)
            } else {
                m.copy(streaming = false)
            }
        }
    }
}
