package vip.goldclaw.clawdesk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.ui.LiveThinkingBlock
import vip.goldclaw.clawdesk.ui.LiveToolMark

class AppStore : ViewModel() {
    // AI consent gate state.
    var aiConsentVersion by mutableStateOf<String?>(null)
        private set
    var consentChecking by mutableStateOf(true)
        private set
    var consentSubmitting by mutableStateOf(false)
        private set
    var consentError by mutableStateOf<String?>(null)
        private set
    var consentGrantError by mutableStateOf<String?>(null)
        private set
    /**
     * This is a plain Int, not Compose state, so changing it does not trigger recomposition.
     */
    var authGeneration = 0
        private set
    var consentNeedsUpdate by mutableStateOf(false)
        private set
    val needsAiConsent: Boolean get() = AiConsent.needsConsent(aiConsentVersion)
    var phase by mutableStateOf(Phase.Loading)
        private set
    var agentName by mutableStateOf(Prefs.agentName)
        private set
    var account by mutableStateOf(Prefs.account)
        private set
    var loadError by mutableStateOf<String?>(null)

    val messages = mutableStateListOf<ChatMsg>()
    var earlierCursor by mutableStateOf<String?>(null)
        private set
    var loadingEarlier by mutableStateOf(false)
        private set
    val conversations = mutableStateListOf<Api.Conversation>()
    var conversationId by mutableStateOf<String?>(null)
        private set
    var streaming by mutableStateOf(false)
        private set
    // Restoring the current turn after backgrounding
    var recovering by mutableStateOf(false)
        private set
    // A Stop request for the current turn is in flight.
    var stopping by mutableStateOf(false)
        private set
    private var draftIdentity = UUID.randomUUID().toString()
    var lastTurnDone by mutableStateOf(false)
        private set
    // Foreground trigger: wakes the recovery loop right away
    val recoverWake = Channel<Unit>(Channel.CONFLATED)
    private var wechatBindingNotice by mutableStateOf<String?>(null)
    var wechatBindingNoticeDismissedFor by mutableStateOf(Prefs.wechatBindingNoticeDismissed)
        private set

    // Local send queue.
    private val queuedSends = mutableStateListOf<QueuedSend>()

    private val pendingFollowupStates = listOf(
        "draft", "submitting", "queued", "dispatching", "running", "steered",
    )
    /**
     * The conflated channel keeps at most one pending wake, so a burst of signals causes a single
     * extra poll.
     */
    val followupWake = Channel<Unit>(Channel.CONFLATED)
    val followupWatchedConversations: MutableSet<String> = mutableSetOf()
    private val followupCancellationIds = mutableStateListOf<String>()

    var queueCardMode by mutableStateOf<Boolean>(false)
        private set
    val followupQueues = mutableStateMapOf<String, Api.FollowupQueue>()
    var queueSynced by mutableStateOf<Boolean>(true)
        private set
    private val queueCardBusy = mutableStateMapOf<String, QueueCards.Busy>()
    var queueEditingKey by mutableStateOf<String?>(null)
        private set
    var queueEditText by mutableStateOf<String>("")
        private set
    var queueEditBase by mutableStateOf<String?>(null)
        private set
    var queueNotice by mutableStateOf<String?>(null)
        private set
    var composerMergeRequest by mutableStateOf<String?>(null)
        private set
    private val queueDeleteFailed = mutableStateMapOf<String, Boolean>()

    /**
     * This is a plain set, not Compose state, so adding entries never recomposes anything.
     */
    private val livePageReloadTried = HashSet<String>()
    var turnStartedAt by mutableStateOf<Long?>(null)
        private set
    var toolHint by mutableStateOf<String?>(null)
        private set
    val toolSteps = mutableStateListOf<ToolStep>()
    val liveToolMarks = mutableStateListOf<LiveToolMark>()
    val liveThinking = mutableStateListOf<LiveThinkingBlock>()

    private val reveal = ReplyReveal()
    var loadingHistory by mutableStateOf(false)
        private set

    // Chat area font size step, an index into CHAT_FONT_SCALES.
    private val chatFontStepState: MutableIntState = mutableIntStateOf(Prefs.chatFontStep)
    var route by mutableStateOf(Route.Chat)
        private set
    var settingsPage by mutableStateOf<String?>(null)
        private set
    // User avatar, loaded from the local avatar file.
    var userAvatar by mutableStateOf(loadAvatarFile())
        private set
    var voiceReplyEnabled by mutableStateOf(Prefs.voiceReplyEnabled)
        private set
    var preview by mutableStateOf<String?>(null)
        private set
    private val outputs = mutableStateListOf<Api.RemoteFile>()
    private val inboundFiles = mutableStateListOf<Api.RemoteFile>()
    var filesLoading by mutableStateOf(false)
        private set
    var filesFolder by mutableStateOf<String?>(null)
        private set
    var filesError by mutableStateOf<String?>(null)
        private set
    var filesSelecting by mutableStateOf(false)
        private set
    var filesSelected by mutableStateOf<Set<String>>(emptySet())
        private set
    // Attachments waiting to be sent.
    private val pending = mutableStateListOf<PendingAttachment>()
    var uploadError by mutableStateOf<String?>(null)
        private set
    var brainPage by mutableStateOf<String?>(null)
        private set
    var brainEnabled by mutableStateOf(false)
        private set
    private var filesDeleteProgress by mutableStateOf<String?>(null)
        private set
    var filesDeleting by mutableStateOf<Set<String>>(emptySet())
        private set
    var followBottom by mutableStateOf(true)
        private set
    /**
     * This stays false while the stored name still equals the literal compared here.
     */
    var agentNamed by mutableStateOf(Prefs.agentName != "钳多多")
        private set
    var brainPageCount by mutableStateOf<Int?>(null)
        private set
    var activeReminderCount by mutableStateOf<Int?>(null)
        private set
    private var filesCounted by mutableStateOf(false)
        private set
    // Boot start time; foreground refreshes are skipped shortly after it
    private var bootStartedAt = 0L
    private var historyGeneration = 0
    private var activeTurnReply: ChatMsg? = null
    private var activeTurnUser: ChatMsg? = null
    private var activeTurnConversation: String? = null
    private var activeDraftIdentity: String? = null
    private var activeTurnIdentity: String? = null
    private var currentTaskId: String? = null
    private var pendingStop = false
    private var followupJournalBroken = false
    private var followupAccountId: String? = null
    private var followupPoll: Job? = null
    private var drawerCountsAt = 0L
    private var restoredFromCache = false

    // Maps server messages to chat messages; an assistant reply's usage is also
    // copied onto the latest earlier user message of the same task.
    private fun historyMessages(items: List<Api.Message>): List<ChatMsg> {
        // A message with an empty server id gets a random local id and a null serverId. A
        // createdAt that cannot be parsed falls back to the current time, so such messages sort as
        // new.
        val hist = items.map { m ->
            ChatMsg(
                role = m.role, content = m.content,
                id = m.id.ifEmpty { UUID.randomUUID().toString() },
                serverId = m.id.ifEmpty { null },
                createdAtMs = ChatTime.parse(m.createdAt) ?: System.currentTimeMillis(),
                taskId = m.taskId,
                usage = m.usage,
                attachments = m.attachments,
                stopped = m.stopped,
                replyOptions = m.replyOptions,
                sourceType = m.sourceType,
                cards = m.cards,
            )
        }.toMutableList()
        // A reply's usage goes to the nearest earlier user message with the same taskId. For [user
        // t1, user t1, assistant t1 with usage], only the second user message gets it.
        for (i in hist.indices) {
            val m = hist[i]
            if (m.role != "assistant" || m.usage == null || m.taskId == null) continue
            // Scans backwards and stops at the first match, so older user messages of that task
            // keep their own usage.
            for (j in i - 1 downTo 0) if (hist[j].role == "user" && hist[j].taskId == m.taskId) {
                hist[j] = hist[j].copy(usage = m.usage)
                break
            }
        }
        return hist
    }

    fun onAppForeground() {
        // While a turn is being restored, foregrounding only wakes the recovery loop and returns,
        // so the normal refresh never runs alongside recovery. trySend on the conflated channel
        // never suspends, and repeated wakes collapse into one.
        if (recovering) {
            recoverWake.trySend(Unit); return
        }
        // Foreground refreshes run only after login has finished and the app phase is reached.
        if (phase != Phase.App || !Api.isLoggedIn()) return
        // Skip the refresh right after boot.
        if (System.currentTimeMillis() - bootStartedAt < 8000) return
        // Reached only once 8000 ms have passed since bootStartedAt. While that is still 0, the
        // elapsed time is always larger, so the refresh is not skipped.
        refreshIdentity()
        LivePageCenter.refresh(isLoggedIn = Api.isLoggedIn())
        // Both refreshes run in order in one coroutine. The conversation list is refreshed after
        // the current conversation check finishes.
        viewModelScope.launch {
            refreshConversationIfIdle()
            refreshConversations()
        }
    }

    companion object {
        /**
         * There are six scales, so valid font steps are 0 to 5, and step 2 is the unscaled 1.0.
         */
        val CHAT_FONT_SCALES = floatArrayOf(0.88f, 0.94f, 1.0f, 1.08f, 1.18f, 1.30f)
        /**
         * Labels line up with CHAT_FONT_SCALES by index and must keep the same length.
         */
        val CHAT_FONT_LABELS = listOf("小", "较小", "标准", "较大", "大", "特大")
    }
}
