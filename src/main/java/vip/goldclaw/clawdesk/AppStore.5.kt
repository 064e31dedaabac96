package vip.goldclaw.clawdesk

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.cards.LivePagePolicy
import vip.goldclaw.clawdesk.cards.SummaryCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.ui.LiveThinkingBlock
import vip.goldclaw.clawdesk.ui.LiveToolMark

class AppStore : ViewModel() {

    /** 登录代际：异步回调回来时代际已变就丢弃结果。 */
    var authGeneration = 0
        private set

    // ── chat data ──────────────────────────────────────────────
    val messages = mutableStateListOf<ChatMsg>()
    /** 已触发过重载的直链文章 key，每个只尝试一次。 */
    private val livePageReloadTried = HashSet<String>()

    /** 直链文章需要重载时，在空闲时刷新一次当前对话。 */
    fun followLivePages() {
        val key = LivePagePolicy.reloadKeyFor(
            LivePageCenter.pages.toList(),
            conversationId,
            messages.mapNotNull { it.serverId },
            livePageReloadTried
        ) ?: return
        // The key is marked before the refresh runs, so each article triggers at most one reload
        // even if that refresh fails or is skipped.
        livePageReloadTried.add(key)
        viewModelScope.launch { refreshConversationIfIdle() }
    }

    /** 回复可见文字：有可见的直链文章时按文章规则取，否则按摘要卡片取。 */
    fun replyPlainText(m: ChatMsg): String {
        val center = LivePageCenter
        center.visible(m.cards.livePage)?.let { slot ->
            val display = LivePagePolicy.display(
                slot,
                m.serverId,
                m.serverId != null,
                center.latest(slot.summary.id)
            )
            return LivePagePolicy.copyText(
                display, center.effective(slot), m.text, m.cards.summaryCard
            )
        }
        return SummaryCards.copyText(m.cards.summaryCard, m.text)
    }

    // ── streaming / queue ──────────────────────────────────────
    private var currentTaskId: String? = null
    /** 停止按钮在任务 id 还在路上时按的：交给"拿到 taskId"那一刻补发。 */
    private var pendingStop = false
    val queuedSends = mutableStateListOf<QueuedSend>()

    fun stopCurrentTurn() {
        if (!streaming || stopping) return
        val taskId = currentTaskId
        // The task id has not arrived yet. The stop is recorded in pendingStop and sent once the
        // id is known, and stopping is set now so repeated presses return early.
        if (taskId == null) {
            pendingStop = true
            stopping = true
            return
        }
        requestStop(taskId)
    }

    private fun requestStop(taskId: String) {
        stopping = true
        val generation = authGeneration
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { Api.stopTask(taskId) }
            }
            // A login change while the stop request was in flight makes its result stale, so it is
            // dropped.
            if (authGeneration != generation) return@launch
            val e = r.exceptionOrNull()
            // A failure is only shown while this same task is still streaming. If the turn already
            // ended or moved on, the error is ignored and the button stays disabled.
            if (e != null && streaming && currentTaskId == taskId) {
                stopping = false
                loadError = (e as? ApiError)?.message ?: "没停下来,请再试一次"
            }
        }
    }

    /** 调试用：Prefs 里设了探针文字时，摆出一轮长时间的浏览器任务，
     *  等停止键按下后按"已停止"收尾，再发出排队的消息。 */
    suspend fun runStopProbeIfRequested() {
        val probeText = Prefs.debugStopProbe ?: return
        delay(2000L)
        if (streaming || phase != Phase.App) return
        val now = System.currentTimeMillis()
        val start = now - 128000
        messages.add(ChatMsg("user", "帮我在小红书上搜一下杭州周末亲子活动", at = start))
        messages.add(
            ChatMsg("assistant", "正在尝试打开搜索结果页,页面还没加载出来,我再试一次…", true, at = start + 1000)
        )
        streaming = true
        lastTurnDone = false
        turnStartedAt = start
        toolSteps.clear()
        liveToolMarks.clear()
        clearThinking()
        // The 35 steps start 3.5 s apart, spanning 0 to 119 s after start, and each lasts 2.8 s.
        for (i in 0 until 35) {
            toolSteps.add(ToolStep("browser", "navigate", start + i * 3500L, 2800, true))
        }
        toolSteps.add(ToolStep("browser", "click 搜索", now - 6000))
        toolHint = "正在浏览器"
        queuedSends.add(QueuedSend(probeText, emptyList(), conversationId))
        followBottom = true
        val replyId = messages.last().id
        // This polls every 200 ms and only returns once stop is pressed.
        while (!stopping) {
            delay(200L)
        }
        delay(2500L)
        finishStopped(replyId, null)
        sendNextQueued()
    }

    private fun finishStopped(replyId: String, partial: String?) {
        // This is null when no turn start was recorded. Clamping at zero covers a clock that moved
        // backwards.
        val elapsed = turnStartedAt?.let {
            (System.currentTimeMillis() - it).coerceAtLeast(0L).toInt()
        }
        streaming = false
        recovering = false
        stopping = false
        pendingStop = false
        currentTaskId = null
        settleToolSteps()
        toolHint = null
        reveal.end()
        val i = messages.indexOfFirst { it.id == replyId }
        if (i >= 0) {
            val msg = messages[i]
            messages[i] = msg.copy(
                text = msg.text.ifEmpty { partial ?: "" },
                streaming = false,
                stopped = true,
                elapsedMs = elapsed
            )
        }
    }

    // ── live tool readout ──────────────────────────────────────
    // These belong to the currently running turn.
    var turnStartedAt by mutableStateOf<Long?>(null)
        private set
    val toolSteps = mutableStateListOf<ToolStep>()
    val liveToolMarks = mutableStateListOf<LiveToolMark>()
    var toolHint by mutableStateOf<String?>(null)
        private set
    /** 本轮实时的思考块。 */
    val liveThinking = mutableStateListOf<LiveThinkingBlock>()

    private fun clearThinking() {
        liveThinking.clear()
    }

    internal fun previewTurnStartedAt(at: Long) {
        turnStartedAt = at
    }

    // 回复分阶段展示。
    val reveal = ReplyReveal()

    // ── history ────────────────────────────────────────────────
    var loadingHistory by mutableStateOf(false)
        private set

    private val chatFontStepState = mutableIntStateOf(Prefs.getChatFontStep())
    val chatFontStep: Int get() = chatFontStepState.intValue
    val chatFontScale: Float get() =
        CHAT_FONT_SCALES[chatFontStep.coerceIn(0, CHAT_FONT_SCALES.lastIndex)]

    companion object {
        /** 聊天字号各档倍率，下标即档位。 */
        val CHAT_FONT_SCALES = floatArrayOf(0.95f, 1.0f, 1.15f, 1.30f, 1.50f)
    }

    fun setChatFontStep(step: Int) {
        chatFontStepState.intValue = step.coerceIn(0, CHAT_FONT_SCALES.lastIndex)
        Prefs.setChatFontStep(chatFontStepState.intValue)
    }

    var route by mutableStateOf(Route.Home)
    var settingsPage by mutableStateOf<String?>("hub")

    var userAvatar by mutableStateOf(loadAvatarFile())
        private set

    /**
     * A missing or unreadable file gives null instead of throwing.
     */
    private fun loadAvatarFile(): ImageBitmap? = runCatching {
        BitmapFactory.decodeFile(Prefs.avatarFile.path)?.asImageBitmap()
    }.getOrNull()

    fun setUserAvatar(jpeg: ByteArray) {
        // Without a session nothing is uploaded and the avatar is left as is.
        val session = Api.captureFollowupSession() ?: return
        val generation = authGeneration
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { Api.uploadAvatar(session, jpeg) }
            }
            // The avatar changes only after a successful upload under the same login. It becomes
            // null if the bytes do not decode.
            if (authGeneration != generation || r.isFailure) return@launch
            userAvatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.asImageBitmap()
        }
    }
}
