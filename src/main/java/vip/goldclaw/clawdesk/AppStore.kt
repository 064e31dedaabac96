/*
 * Holds the Compose-observable state of the chat app in one ViewModel and drives it. It covers
 * sign-in and AI consent, the conversation list and message history, sending turns and streaming
 * their replies, the local follow-up queue and its server queue cards, files, attachments, the
 * avatar and reply voice. Public methods change state on the main thread and launch work in
 * viewModelScope, running network calls on Dispatchers.IO. When that work returns, its result is
 * dropped if the authGeneration or historyGeneration it captured has changed. A send either starts
 * a turn, which streams into a placeholder reply and ends through finishStreaming or
 * finishStopped, or lands in queuedSends. That queue is saved as a JSON journal per owner and
 * drained by follow-up polling. Logout bumps authGeneration before anything else so late results
 * from the old account are discarded.
 */
package vip.goldclaw.clawdesk

import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import vip.goldclaw.clawdesk.cards.ActionCardCenter
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.cards.LivePagePolicy
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.cards.SummaryCards
import vip.goldclaw.clawdesk.cards.TurnCards
import vip.goldclaw.clawdesk.music.MusicCompletionJob
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.recording.LiveRecorder
import vip.goldclaw.clawdesk.task.TaskActivityService
import vip.goldclaw.clawdesk.ui.FileFolder
import vip.goldclaw.clawdesk.ui.LiveMarkFeed
import vip.goldclaw.clawdesk.ui.LiveThinkingBlock
import vip.goldclaw.clawdesk.ui.LiveToolMark
import vip.goldclaw.clawdesk.ui.ProcessLine
import vip.goldclaw.clawdesk.voice.ReplyVoice
import vip.goldclaw.clawdesk.voice.ReplyVoiceCache
import vip.goldclaw.clawdesk.voice.SoundFX
import vip.goldclaw.clawdesk.voice.VoiceNote
import vip.goldclaw.clawdesk.voice.VoicePlayer

/**
 * Many public methods only validate input and capture state synchronously. They then launch a
 * package-level function of the same name, passing this store, the captured authGeneration and,
 * where needed, a captured follow-up session.
 */
class AppStore : ViewModel() {
    // AI consent gate state.
    var aiConsentVersion by mutableStateOf<String?>(null)
    /**
     * Starts true and is set back to true by onLoggedIn, logout and refreshAiConsent;
     * grantAiConsent refuses to run while this or consentSubmitting is true.
     */
    var consentChecking by mutableStateOf(true)
    var consentSubmitting by mutableStateOf(false)
    var consentError by mutableStateOf<String?>(null)
    var consentGrantError by mutableStateOf<String?>(null)
    /**
     * Only onLoggedIn and logout increment it, since its setter is private. Most launched jobs
     * capture it first and drop their result when it has changed, so a reply meant for the
     * previous account does not land in the new account's state.
     */
    var authGeneration = 0
        private set
    var consentNeedsUpdate by mutableStateOf(false)
    val needsAiConsent: Boolean get() = AiConsent.needsConsent(aiConsentVersion)
    /**
     * Starts as Loading. boot moves it to Login when there is no login, and otherwise to App
     * before the identity check has finished; onLoggedIn sets App directly.
     */
    var phase by mutableStateOf(Phase.Loading)
    /**
     * Seeded from Prefs so the first screen shows the last known name; only applyIdentity changes
     * it, and it writes Prefs as well.
     */
    var agentName by mutableStateOf(Prefs.agentName)
        private set
    var account by mutableStateOf(Prefs.account)
    /**
     * One banner message shared by many flows; each new failure overwrites whatever message was
     * there before.
     */
    var loadError by mutableStateOf<String?>(null)

    /**
     * Kept oldest first. History pages are added in server order, loadEarlierMessages inserts
     * older pages at index 0, and a new turn appends its user message followed by the streaming
     * reply.
     */
    val messages = mutableStateListOf<ChatMsg>()
    /**
     * Cursor handed back with the newest loaded page. loadEarlierMessages passes it as before= and
     * replaces it with the next page's cursor; newConversation, logout and a 404 on restore clear
     * it.
     */
    var earlierCursor by mutableStateOf<String?>(null)
        private set
    // An older page exists while the last page handed back a cursor.
    val canLoadEarlier: Boolean get() = earlierCursor != null
    /**
     * Prevents overlapping earlier-page loads; openConversation and newConversation reset it.
     */
    var loadingEarlier by mutableStateOf(false)
    val conversations = mutableStateListOf<Api.Conversation>()
    /**
     * Null means the new-chat screen. Within this class it is changed only through
     * setConversation, which also mirrors it into Prefs.lastConversationId.
     */
    var conversationId by mutableStateOf<String?>(null)
    /**
     * True from the moment send adds the placeholder reply until finishStreaming or finishStopped
     * runs. While it is true, new sends are queued instead of starting a turn.
     */
    var streaming by mutableStateOf(false)
    // Restoring the current turn after backgrounding
    var recovering by mutableStateOf(false)
    // A Stop request for the current turn is in flight.
    var stopping by mutableStateOf(false)
    /**
     * Random id of the current new-chat draft, renewed by newConversation. send records it at turn
     * start, so a conversation created for that turn becomes current only if the same draft is
     * still on screen.
     */
    private var draftIdentity = UUID.randomUUID().toString()
    /**
     * Set true only when a turn ends without an error; stopped and failed outcomes leave it false.
     */
    var lastTurnDone by mutableStateOf(false)
    // Foreground trigger: wakes the recovery loop right away
    val recoverWake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Built by applyWeChatBindingNotice from the Api.me() data. It is null when the server sent no
     * notice or when its end time did not parse.
     */
    var wechatBindingNotice by mutableStateOf<WeChatBindingNotice?>(null)
        internal set
    /**
     * boundAt of the notice the user dismissed, persisted in Prefs so the same binding stays
     * hidden after a restart; a newer binding has a different boundAt and is shown again.
     */
    var wechatBindingNoticeDismissedFor by mutableStateOf(Prefs.wechatBindingNoticeDismissed)
        private set

    // Local send queue.
    val queuedSends = mutableStateListOf<QueuedSend>()

    /**
     * States in which a queued follow-up still occupies the conversation. While any queued send is
     * in one of them, send queues new text instead of starting a turn, and visibleReplyOptions
     * treats the thread as busy.
     */
    private val pendingFollowupStates = listOf(
        "draft", "submitting", "queued", "dispatching", "running", "steered",
    )
    /**
     * Conflated, so several wake requests sent before the poller reads collapse into one.
     * startFollowupPolling and deleteQueueCard send into it.
     */
    val followupWake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Conversations the follow-up poller is told to follow. Entries are added when a send's save
     * result is unknown or the message stayed saved on the server, and the set is cleared on
     * logout.
     */
    val followupWatchedConversations: MutableSet<String> = mutableSetOf()
    /**
     * Ids of queued sends with a cancel, retrieve or verify request in flight. They are checked
     * before another such request starts, so a second request for the same item is refused, and
     * queueCardBusyFor reports them as Deleting.
     */
    val followupCancellationIds = mutableStateListOf<String>()
    // 服务端队列卡片的状态：开关、会话级队列缓存、忙碌状态、编辑状态。
    var queueCardMode by mutableStateOf(false); private set
    /**
     * Latest server queue per conversation id, written by noteFollowupQueue; a null queue removes
     * the entry.
     */
    val followupQueues = mutableStateMapOf<String, Api.FollowupQueue>()
    var queueSynced by mutableStateOf(true); internal set
    /**
     * Per-card busy slot, Steering or Saving. While a key has an entry, steer and save requests
     * for it are refused and cancelQueueEdit keeps its editor open.
     */
    val queueCardBusy = mutableStateMapOf<String, QueueCards.Busy>()
    /**
     * Id of the queued send open in the inline editor; only one card can be edited at a time.
     */
    var queueEditingKey by mutableStateOf<String?>(null); private set
    var queueEditText by mutableStateOf("")
    /**
     * Snapshot taken when editing began. saveQueueEdit compares against its original text and file
     * count, and uses it only when its key matches queueEditingKey.
     */
    var queueEditBase by mutableStateOf<QueueCards.EditBase?>(null); internal set
    var queueNotice by mutableStateOf<String?>(null)
    /**
     * Edited text waiting to be merged into the composer after the item under edit was taken by
     * the server; takeComposerMergeRequest hands it out once.
     */
    var composerMergeRequest by mutableStateOf<String?>(null); private set

    // Cards whose delete failed. Cleared on the next delete attempt.
    val queueDeleteFailed = mutableStateMapOf<String, Boolean>()

    /**
     * Reload keys already used by followLivePages, so each key triggers at most one refresh;
     * resetQueueCards clears it.
     */
    private val livePageReloadTried = HashSet<String>()
    /**
     * Wall-clock start of the current turn; finishStopped derives stoppedAfterMs from it.
     */
    var turnStartedAt by mutableStateOf<Long?>(null)
    /**
     * Short in-progress label, 正在 followed by the tool's label. noteTool sets it, and it is
     * cleared when a tool ends or the turn settles.
     */
    var toolHint by mutableStateOf<String?>(null)
    /**
     * Timeline of the current turn's tool calls. noteTool appends and completes steps,
     * reconcileToolSteps corrects them from the server record, and settleToolSteps freezes steps
     * that are still open.
     */
    val toolSteps = mutableStateListOf<ToolStep>()
    /**
     * Marks anchored at text offsets of the streaming reply. They are cleared whenever the reply
     * text is replaced by text that does not extend the old text.
     */
    val liveToolMarks = mutableStateListOf<LiveToolMark>()
    /**
     * Thinking blocks of the running turn, rebuilt through ProcessLine.apply on each update.
     */
    val liveThinking = mutableStateListOf<LiveThinkingBlock>()

    // 回复分阶段展示。
    val reveal = ReplyReveal()
    /**
     * True while openConversation waits for a page; refreshConversationIfIdle does nothing during
     * that time.
     */
    var loadingHistory by mutableStateOf(false)

    // Chat area font size step, an index into CHAT_FONT_SCALES.
    private val chatFontStepState: MutableIntState = mutableIntStateOf(Prefs.chatFontStep)
    var route by mutableStateOf(Route.Chat)
    /**
     * Cleared when a notification or a new turn takes the user back to the chat.
     */
    var settingsPage by mutableStateOf<String?>(null)
    // User avatar, loaded from the local avatar file.
    var userAvatar by mutableStateOf(loadAvatarFile())
    /**
     * Whether finished replies are read aloud; toggleVoiceReply flips and persists it.
     */
    var voiceReplyEnabled by mutableStateOf(Prefs.voiceReplyEnabled)
        private set

    internal var preview by mutableStateOf<PreviewFile?>(null)

    /**
     * Files of the outbound area. refreshFiles and deleteFiles choose this list only when area ==
     * "outbound" and use inboundFiles for any other area.
     */
    val outputs = mutableStateListOf<Api.RemoteFile>()
    val inboundFiles = mutableStateListOf<Api.RemoteFile>()
    var filesLoading by mutableStateOf(false)
        private set
    /**
     * Folder open in the files view; openFolder also leaves selection mode.
     */
    internal var filesFolder by mutableStateOf<FileFolder?>(null)
        private set
    var filesError by mutableStateOf<String?>(null)
    var filesSelecting by mutableStateOf(false)
        private set
    /**
     * Ids of the selected files, replaced as a whole new set on each change so Compose sees a new
     * value.
     */
    var filesSelected by mutableStateOf<Set<String>>(emptySet())
        internal set
    // Attachments waiting to be sent.
    val pending = mutableStateListOf<PendingAttachment>()
    /**
     * Cleared when an attachment is removed or the ready attachments are taken by a send.
     */
    var uploadError by mutableStateOf<String?>(null)

    var brainPage by mutableStateOf<Api.BrainPage?>(null)
    /**
     * Set from the brain overview fetched after sign-in; it becomes false when that fetch fails.
     */
    var brainEnabled by mutableStateOf(false)
        internal set
    /**
     * Done/total counter of a multi-file delete, left null for a single file. deleteFiles refuses
     * to start while it is set.
     */
    var filesDeleteProgress by mutableStateOf<Pair<Int, Int>?>(null)
        internal set
    /**
     * Ids whose delete is in flight; a later delete request skips them.
     */
    var filesDeleting by mutableStateOf<Set<String>>(emptySet())
        internal set

    /** Whether the list follows the newest message. */
    var followBottom by mutableStateOf(true)
    /**
     * False while the stored name is still the placeholder 钳多多. outputsTitle uses the agent name
     * only when this is true.
     */
    var agentNamed by mutableStateOf(Prefs.agentName != "钳多多")
        private set
    /** The brain's page count; null = not fetched yet. */
    var brainPageCount by mutableStateOf<Int?>(null)
        internal set
    /** Active reminder count; null = not fetched yet. */
    var activeReminderCount by mutableStateOf<Int?>(null)
        internal set
    /** Whether the files count has been fetched. */
    var filesCounted by mutableStateOf(false)
        internal set
    // Boot start time; foreground refreshes are skipped shortly after it
    private var bootStartedAt = 0L
    /**
     * Bumped by openConversation, newConversation and logout. History loads capture it and discard
     * pages that arrive after the list was replaced, so a slow older request cannot overwrite a
     * newer list.
     */
    private var historyGeneration = 0
    /**
     * Copies of the running turn's user and reply messages, kept apart from messages so the turn
     * survives a history reload. restoreLastConversation passes them to
     * FollowupSafety.restoreLiveMessages, and the streaming helpers update them together with the
     * list rows.
     */
    internal var activeTurnReply: ChatMsg? = null
    private var activeTurnUser: ChatMsg? = null
    /**
     * Conversation of the running turn. It is null at the start of a turn begun on the new-chat
     * screen and is set once the conversation exists; latestAssistantFromServer reads from it.
     */
    private var activeTurnConversation: String? = null
    /**
     * Draft and turn ids of the running turn. send compares activeDraftIdentity with
     * draftIdentity, and follow-ups queued before a task id is known store activeTurnIdentity so
     * they can wait on this turn. Both are cleared when that turn's coroutine ends.
     */
    private var activeDraftIdentity: String? = null
    private var activeTurnIdentity: String? = null

    /** 进行中任务的 id；流结束时清空。 */
    internal var currentTaskId: String? = null

    /** 尚未处理的停止请求；流结束时清掉。 */
    internal var pendingStop = false
    /**
     * Set when the saved journal could not be parsed. From then on persistFollowups writes
     * nothing, so the unreadable journal is not overwritten; it is reset on the next restore and
     * on logout.
     */
    private var followupJournalBroken = false
    /**
     * User id from Api.me(). Together with Prefs.baseUrl it forms followupOwner, the key the
     * follow-up journal is stored under; it stays null until me() succeeds.
     */
    private var followupAccountId: String? = null
    // Settings' ID row: the signed-in account (phone or e-mail) and the user id from /api/me.
    fun nickname(): String? = account
    /**
     * Shows the user id, or a dash until Api.me() has answered.
     */
    fun deviceIdForDisplay(): String = followupAccountId ?: "—"

    /** The account's devices (Api.myDevices, revoked ones left out), as the settings device row lists them. */
    class MountedAgent(val agentId: String, val name: String?)
    /**
     * Replaced as a whole list so Compose sees each change.
     */
    var mountedAgents by mutableStateOf(emptyList<MountedAgent>())
        private set
    /**
     * Read from Prefs on every access.
     */
    val agentId: String get() = Prefs.preferredAgentDeviceId

    /**
     * A failed fetch returns early and leaves the previous list in place; revoked devices are
     * filtered out.
     */
    suspend fun loadMountedAgents() {
        val devices = withContext(Dispatchers.IO) { runCatching { Api.myDevices() }.getOrNull() } ?: return
        mountedAgents = devices.filter { it.revokedAt == null }.map { MountedAgent(it.id, it.name) }
    }

    /**
     * Job of the follow-up poller. While it is active, startFollowupPolling wakes it instead of
     * starting a second one.
     */
    private var followupPoll: Job? = null

    /**
     * Time of the last drawer-count refresh; refreshDrawerCounts skips calls made within 30 s of
     * it.
     */
    internal var drawerCountsAt = 0L
    /**
     * True when boot filled the message list from the local cache. restoreLastConversation then
     * refreshes that list from the server once and clears the flag.
     */
    private var restoredFromCache = false

    // Maps server messages to chat messages; an assistant reply's usage is also
    // copied onto the latest earlier user message of the same task.
    private fun historyMessages(items: List<Api.Message>): List<ChatMsg> {
        // Messages without a server id get a random local id and a null serverId, and a createdAt
        // that does not parse falls back to the current time.
        val hist = items.map { m ->
            ChatMsg(
                role = m.role, text = m.content,
                id = m.id.ifEmpty { UUID.randomUUID().toString() },
                serverId = m.id.ifEmpty { null },
                sentAt = ChatTime.parse(m.createdAt) ?: System.currentTimeMillis(),
                taskId = m.taskId,
                usage = m.usage,
                attachments = m.attachments,
                stopped = m.stopped,
                replyOptions = m.replyOptions,
                sourceType = m.sourceType,
                cards = m.cards,
            )
        }.toMutableList()
        // For each assistant message that has usage and a task id, scan backwards to the nearest
        // user message of the same task and give it that usage. Example: in [user T1, assistant T1
        // with usage 40], the user row also gets usage 40, and a user row of another task is
        // skipped.
        for (i in hist.indices) {
            val m = hist[i]
            if (m.role != "assistant" || m.usage == null || m.taskId == null) continue
            for (j in i - 1 downTo 0) if (hist[j].role == "user" && hist[j].taskId == m.taskId) {
                hist[j] = hist[j].copy(usage = m.usage)
                break
            }
        }
        return hist
    }

    /**
     * While a turn is recovering, this only nudges recoverTurn to poll at once. Otherwise, for a
     * signed-in app more than 8 s after boot, it refreshes identity, live pages, the open
     * conversation and the list.
     */
    fun onAppForeground() {
        if (recovering) {
            recoverWake.trySend(Unit); return
        }
        // Ignored on the login screen or when signed out.
        if (phase != Phase.App || !Api.isLoggedIn()) return
        // Skip the refresh right after boot.
        if (System.currentTimeMillis() - bootStartedAt < 8000) return
        refreshIdentity()
        LivePageCenter.refresh(loggedIn = Api.isLoggedIn())
        // The open conversation is refreshed before the list, one after the other in the same
        // coroutine.
        viewModelScope.launch {
            refreshConversationIfIdle()
            refreshConversations()
        }
    }

    companion object {
        /**
         * Index 2 is the 1.0 default. The scale and label lists are read with the same step, so
         * both must keep the same length.
         */
        val CHAT_FONT_SCALES = floatArrayOf(0.88f, 0.94f, 1.0f, 1.08f, 1.18f, 1.30f)
        val CHAT_FONT_LABELS = listOf("小", "较小", "标准", "较大", "大", "特大")
    }

    // ---------- async ----------
    fun onTaskCompleted(id: String) {
        // Receives the id of a conversation whose task finished. If it is the open conversation
        // and a turn is recovering, the poll is woken; the history refresh is then skipped anyway
        // while streaming or recovering.
        if (phase != Phase.App || !Api.isLoggedIn()) return
        if (conversationId == id && recovering) recoverWake.trySend(Unit)
        viewModelScope.launch {
            if (conversationId == id) refreshConversationIfIdle()
            refreshConversations()
        }
    }
    /**
     * Merges the newest server page into the current list without replacing it. Rows matched by
     * serverId get missing usage, missing reply options and changed cards; local echoes are
     * adopted; any other server row is appended.
     */
    private suspend fun refreshConversationIfIdle() {
        val id = conversationId ?: return
        if (streaming || recovering || loadingHistory) return
        // Captured so that a page arriving after openConversation or newConversation has moved on
        // is dropped.
        val generationAtStart = historyGeneration
        val page = withContext(Dispatchers.IO) {
            runCatching { Api.messagesPage(id) }.getOrNull()
        } ?: return
        // Dropped if the user switched conversation, a turn started, or a history load replaced
        // the list while this page was loading.
        if (conversationId != id || streaming || historyGeneration != generationAtStart) return
        for (server in historyMessages(page.items)) {
            val currentServerIndex = server.serverId
                ?.let { sid -> messages.indexOfFirst { it.serverId == sid } }
                ?: -1
            // Known row: only fill gaps. Usage and reply options come from the server only when
            // the local copy has none, while cards always follow the server.
            if (currentServerIndex >= 0) {
                if (messages[currentServerIndex].usage == null && server.usage != null) {
                    messages[currentServerIndex] = messages[currentServerIndex].copy(usage = server.usage)
                }
                if (messages[currentServerIndex].replyOptions.isEmpty() && server.replyOptions.isNotEmpty()) {
                    messages[currentServerIndex] = messages[currentServerIndex].copy(replyOptions = server.replyOptions)
                }
                if (messages[currentServerIndex].cards != server.cards) {
                    messages[currentServerIndex] = messages[currentServerIndex].copy(cards = server.cards)
                }
                continue
            }
            // Example: a local user message "hi" without a server id, sent 30 s before the
            // server's "hi" of the same role, is within 120 000 ms. It takes the server id instead
            // of a duplicate row being added.
            val existingIndex = messages.indexOfFirst { current ->
                // A local echo is adopted only by matching task id, or by identical
                // text sent within two minutes of the server turn.
                current.serverId == null
                    && current.role == server.role
                    && !current.streaming
                    && ((server.taskId != null && current.taskId == server.taskId) || (
                        current.text == server.text
                            && kotlin.math.abs(current.sentAt - server.sentAt) < 120_000L
                    ))
            }
            // Adopting keeps the row's local id, so UI keys and voice state stay attached. The row
            // gains the server id, and server cards replace local ones unless the server's are
            // empty.
            if (existingIndex >= 0) {
                val current = messages[existingIndex]
                messages[existingIndex] = current.copy(
                    serverId = server.serverId,
                    // Keep local usage and reply options; fall back to the server's.
                    usage = current.usage ?: server.usage,
                    replyOptions = current.replyOptions.ifEmpty { server.replyOptions },
                    cards = server.cards.takeUnless { it.isEmpty } ?: current.cards,
                )
            } else {
                // Unmatched server rows are appended at the end, even when they are older than
                // rows already shown.
                messages.add(server)
            }
        }
    }

    /**
     * True only before noticeUntilMs has passed, and only when this binding's boundAt has not been
     * dismissed.
     */
    val showWeChatBindingNotice: Boolean
        get() {
            val notice = wechatBindingNotice ?: return false
            return notice.noticeUntilMs > System.currentTimeMillis()
                && wechatBindingNoticeDismissedFor != notice.boundAt
        }

    fun dismissWeChatBindingNotice() {
        val notice = wechatBindingNotice ?: return
        wechatBindingNoticeDismissedFor = notice.boundAt
        Prefs.wechatBindingNoticeDismissed = notice.boundAt
    }

    /**
     * A notice whose noticeUntil does not parse is treated as no notice.
     */
    private fun applyWeChatBindingNotice(n: Api.WeChatBindingNotice?) {
        wechatBindingNotice = n?.let { notice ->
            ChatTime.parse(notice.noticeUntil)?.let { until ->
                WeChatBindingNotice(notice.boundAt, until)
            }
        }
    }
    /**
     * Hides acknowledged failures and items of other conversations. It also hides a retained item
     * whose server id also has a retained_unknown entry, so one server draft is not listed twice.
     * Items with no conversation show in every conversation.
     */
    val visibleQueuedSends: List<QueuedSend>
        get() {
            val retained = queuedSends.filter { it.state == "retained_unknown" }
                .mapNotNull { it.serverId }
                .toSet()
            return queuedSends.filter {
                it.state != "acknowledged_failed" &&
                (it.conversationId == null || it.conversationId == conversationId) &&
                !(it.state == "retained" && it.serverId in retained)
            }
        }
    /**
     * Key of the per-account journal. It is null before the user id is known, and then nothing is
     * saved, restored or polled.
     */
    internal val followupOwner: String?
        get() = FollowupSafety.owner(Prefs.baseUrl, followupAccountId)

    /**
     * Writes the whole list as one JSON array under the owner key and returns whether the write
     * succeeded; callers use false to roll back or downgrade a state. Only id, conversation,
     * after-task, server id, state, task, text and file ids and names are saved, so queueRank,
     * updatedAt and waitingTurnIdentity are not.
     */
    internal fun persistFollowups(items: List<QueuedSend> = queuedSends): Boolean {
        val owner = followupOwner ?: return false
        if (followupJournalBroken) return false
        val arr = JSONArray()
        items.forEach { q ->
            arr.put(JSONObject().put("id", q.id).put("conversation", q.conversationId)
                .put("after", q.afterTaskId).put("server", q.serverId)
                .put("state", q.state).put("task", q.taskId).put("text", q.text)
                .put("files", JSONArray().also { files -> q.files.forEach { file -> files.put(JSONObject()
                    .put("id", file.id).put("name", file.name)) } }))
        }
        return Prefs.writeFollowupJournal(owner, arr.toString())
    }

    /**
     * Hands the removal to FollowupSafety.removeAfterSave, with persistFollowups of the remaining
     * list as the save step. A true result, or an id that is not in the queue, counts as success.
     * On false, the item, if still present, gets failureState, the full list is saved again
     * best-effort and failureMessage is shown.
     */
    internal fun removeQueuedAfterSaving(
        id: String,
        failureState: String,
        failureMessage: String,
    ): Boolean {
        val index = queuedSends.indexOfFirst { it.id == id }
        if (index < 0) return true
        if (FollowupSafety.removeAfterSave(
                queuedSends, index,
            ) { remaining -> persistFollowups(remaining) }
        ) return true
        // Looked up again instead of reusing index, since the list may have changed during the
        // failed removal attempt.
        val failedIndex = queuedSends.indexOfFirst { it.id == id }
        if (failedIndex >= 0) {
            queuedSends[failedIndex] = queuedSends[failedIndex].copy(state = failureState)
        }
        runCatching { persistFollowups() }
        loadError = failureMessage
        return false
    }

    /**
     * Loads the journal for the current owner and appends only items whose id is not already
     * queued, so a second call adds no duplicates. An unparseable journal is marked broken and the
     * user is warned not to send again.
     */
    private fun restoreFollowups() {
        val owner = followupOwner ?: return
        followupJournalBroken = false
        val raw = Prefs.readFollowupJournal(owner) ?: return
        val parsed = runCatching { JSONArray(raw) }.getOrElse {
            followupJournalBroken = true
            loadError = "本地待确认消息无法读取，请勿重复发送"
            return
        }
        for (i in 0 until parsed.length()) {
            // Entries that are not objects or have no id are skipped, and files without an id are
            // dropped.
            val o = parsed.optJSONObject(i) ?: continue
            val id = o.string("id") ?: continue
            if (queuedSends.any { it.id == id }) continue
            val arr = o.optJSONArray("files") ?: JSONArray()
            val files = (0 until arr.length()).mapNotNull { j ->
                arr.optJSONObject(j)?.let { f ->
                    f.optString("id").takeIf { it.isNotEmpty() }?.let { fid ->
                        Api.UploadedFile(fid, f.optString("name"), null)
                    }
                }
            }
            val after = o.string("after")
            // The saved state is not used as it stands; it is passed, with the after-task and
            // server ids, through FollowupSafety.restoredState.
            val state = FollowupSafety.restoredState(
                o.string("state"),
                after,
                o.string("server"),
            )
            queuedSends.add(QueuedSend(
                id = id, conversationId = o.string("conversation"),
                afterTaskId = after, serverId = o.string("server"),
                state = state, taskId = o.string("task"), text = o.optString("text"),
                files = files,
            ))
        }
    }
    /**
     * Treats a missing key, a JSON null and an empty value alike as null; org.json's optString on
     * its own would return the text "null" for a JSON null.
     */
    private fun JSONObject.string(key: String) =
        if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

    /**
     * Withdraws one queued send, checking its state in this order. Requests already in flight,
     * unknown save results and pending edit retrievals are refused; pending-cleanup items are only
     * removed locally; failed items become acknowledged_failed. Items without a server id can be
     * dropped locally only from draft, rejected or held. Anything else goes to the server, and
     * onFailed lets the caller decide how a server failure is handled.
     */
    fun cancelQueuedSend(id: String, onFailed: ((Throwable) -> Boolean)? = null) {
        val i0 = queuedSends.indexOfFirst { it.id == id }; if (i0 < 0) return
        val head = queuedSends[i0]
        // 已交给服务器处理中的动作不可重复提交；结果未知要用户先核对，阻止重复发送。
        if (id in followupCancellationIds) return
        if (head.state == "retained_unknown") {
            loadError = "保存结果尚未确认，请先核对；不要重复发送。"
            return
        }
        if (head.state == "retained_edit_backup") {
            loadError = "正在取回编辑，请先确认服务器撤回结果。"
            return
        }
        // The server side of these items is finished, so only the local entry is removed, after a
        // save.
        if (head.state == "cancelled_pending_cleanup" || head.state == "completed_pending_cleanup") {
            removeQueuedAfterSaving(id, head.state, "本地清理未保存，请重试")
            return
        }
        // A failed item is only acknowledged, which hides it through visibleQueuedSends. If that
        // cannot be saved, the old state is put back.
        if (head.state == "failed") {
            val index = queuedSends.indexOfFirst { it.id == id }
            queuedSends[index] = head.copy(state = "acknowledged_failed")
            if (!persistFollowups()) {
                queuedSends[index] = head
                loadError = "状态无法保存，请稍后重试"
            }
            return
        }
        if (head.serverId == null) {
            // 还没有服务器编号时，只有本地草稿、被拒或暂停的项可以直接撤回。
            if (head.state !in listOf("draft", "rejected", "held")) {
                loadError = "正在确认是否已排队，请联网后再撤回"
                return
            }
            // If the removal cannot be saved, the item is kept with state held.
            removeQueuedAfterSaving(id, "held", "撤回未能保存，消息已暂停发送，请重试")
            return
        }
        // The owner and a session captured now are handed to the request, so it runs under the
        // account that queued the item.
        val owner = followupOwner
        if (owner == null) { loadError = "请先登录原账号后撤回。"; return }
        val session = Api.captureFollowupSession() ?: run {
            loadError = "登录状态已失效，请重新登录后撤回。"; return
        }
        val generation = authGeneration
        // Marked before launching, so another tap on the same item stops at the earlier
        // followupCancellationIds check.
        followupCancellationIds.add(id)
        viewModelScope.launch { vip.goldclaw.clawdesk.cancelQueuedSend(generation, this@AppStore, owner, id, head, session, onFailed) }
    }

    /**
     * Retrieves a follow-up held on the server so it can be edited. The item is first saved as
     * retained_edit_backup so its content survives until the server confirms, and nothing is sent
     * if that save fails. An item already in that state skips the save and is simply retried.
     */
    fun editRetainedFollowup(id: String) {
        val i = queuedSends.indexOfFirst { it.id == id && it.state in listOf("retained", "retained_edit_backup") }
        if (i < 0 || id in followupCancellationIds) return
        val head = queuedSends[i]
        val serverId = head.serverId ?: return
        // 服务器明确撤回前只登记取回意图；不能在结果未知前隐藏唯一保留副本。
        val intent = if (head.state == "retained_edit_backup") head else head.copy(state = "retained_edit_backup")
        if (head.state != "retained_edit_backup" && !FollowupSafety.replaceAfterSave(
                queuedSends, i, intent) { persistFollowups(it) }) {
            loadError = "本地备份未保存，服务器消息仍在，请重试。"
            return
        }
        val owner = followupOwner
        if (owner == null) { loadError = "请先登录原账号后取回。"; return }
        val session = Api.captureFollowupSession() ?: run {
            loadError = "登录状态已失效，请重新登录后取回。"; return
        }
        val generation = authGeneration
        followupCancellationIds.add(id)
        viewModelScope.launch { vip.goldclaw.clawdesk.editRetainedFollowup(generation, this@AppStore, owner, id, serverId, session) }
    }

    /**
     * Asks the server about a follow-up whose save result is unknown. It needs both the draft's
     * server id and its conversation; without them the content stays and the user is told to check
     * by hand.
     */
    fun verifyUnknownFollowup(id: String) {
        val head = queuedSends.firstOrNull { it.id == id && it.state == "retained_unknown" } ?: return
        val serverId = head.serverId
        val conversation = head.conversationId
        if (serverId.isNullOrBlank() || conversation.isNullOrBlank()) {
            loadError = "缺少草稿编号或原会话，内容已保留；请联系客服核对，勿重复发送。"
            return
        }
        val owner = followupOwner
        if (owner == null) { loadError = "请先登录原账号后核对。"; return }
        val session = Api.captureFollowupSession() ?: run {
            loadError = "登录状态已失效，请重新登录后核对。"; return
        }
        val generation = authGeneration
        // Returns early when FollowupSafety.tryStartOnce refuses this id for
        // followupCancellationIds, the same in-flight set that the cancel and retrieve paths use.
        if (!FollowupSafety.tryStartOnce(followupCancellationIds, id)) return
        viewModelScope.launch {
            vip.goldclaw.clawdesk.verifyUnknownFollowup(generation, this@AppStore, owner, id, conversation, serverId, head, session)
        }
    }

    // 取回回执必须完整匹配原目标与内容。
    internal fun completeRetainedEdit(id: String, receipt: Api.Followup) {
        // Only an item in retained_edit_backup can be completed, and each receipt field is
        // compared with the backup. On a match the item loses its server id and becomes
        // restore_composer, so takeRejectedComposer can return it to the input; on a mismatch the
        // backup stays as it is.
        val i = queuedSends.indexOfFirst { it.id == id && it.state == "retained_edit_backup" }
        if (i < 0) return
        val head = queuedSends[i]
        val serverId = head.serverId
        val completed = serverId != null &&
            FollowupSafety.matchingRetainedCancellation(
                serverId, head.id, head.conversationId, head.afterTaskId, head.text,
                head.files.map { it.id }, receipt.id, receipt.clientId, receipt.conversationId,
                receipt.afterTaskId, receipt.message, receipt.fileIds, receipt.state)
        if (completed) {
            if (!FollowupSafety.replaceAfterSave(
                    queuedSends, i, head.copy(serverId = null, state = "restore_composer")) { persistFollowups(it) }) {
                loadError = "服务器已撤回，但本地备份状态未保存，请重试。"
            }
            return
        }
        loadError = "撤回回执与原内容不一致，本地备份已保留。"
    }

    // ===== 附带消息最终保护 =====
    // 内容恢复到输入框；保存失败时停在当前会话，不把它静默废弃。
    private fun preserveRejectedComposer(conv: String?, text: String, files: List<Api.UploadedFile>) {
        // Keeps text and files the server rejected as a restore_composer item of the conversation.
        // If the journal cannot be written, the item is downgraded to held and stays listed in the
        // conversation.
        val held = QueuedSend(text, files, conv, state = "restore_composer")
        queuedSends.add(held)
        if (!runCatching { persistFollowups() }.getOrDefault(false)) {
            val index = queuedSends.indexOfFirst { it.id == held.id }
            if (index >= 0) queuedSends[index] = held.copy(state = "held")
            loadError = "服务端尚有消息排队；原内容未能保存，已暂停显示在当前会话，请勿关闭应用。"
            return
        }
        loadError = "服务端尚有消息排队；当前内容未发送，已保留供编辑。"
    }
    /**
     * Records a send whose server outcome is unknown as retained_unknown, with the draft id
     * carried by the error. A failed save only changes the warning text, and the item stays in
     * memory either way.
     */
    private fun preserveUnknownFollowup(conv: String?, draftId: String?, text: String, files: List<Api.UploadedFile>) {
        val unknown = QueuedSend(text, files, conv, serverId = draftId, state = "retained_unknown")
        queuedSends.add(unknown)
        val persisted = runCatching { persistFollowups() }.getOrDefault(false)
        if (!persisted) loadError = "保存结果未知，本地备份未保存；请勿关闭应用或重复发送。"
        else loadError = "保存结果未知，原内容已在本机保留；请手动核对，勿重复发送。"
        // The poller is started, or woken if it is already running, to follow the conversation.
        if (conv != null) followupWatchedConversations.add(conv)
        startFollowupPolling()
    }

    /**
     * Returns the item only when removeQueuedAfterSaving reports success. On failure the item
     * stays in the queue as held and null is returned.
     */
    fun takeRejectedComposer(id: String): QueuedSend? {
        // Only restore into the conversation the draft came from.
        val index = queuedSends.indexOfFirst {
            it.id == id && it.state == "restore_composer" &&
                FollowupSafety.sameRecoveryConversation(it.conversationId, conversationId)
        }
        if (index < 0) return null
        val held = queuedSends[index]
        if (!removeQueuedAfterSaving(id, "held", "原内容暂无法恢复到输入框，已保留在当前会话。")) return null
        return held
    }
    // 轮询已在运行时只唤醒它，否则为当前账号启动新的轮询。
    internal fun startFollowupPolling() {
        val existing = followupPoll
        if (existing?.isActive == true) { followupWake.trySend(Unit); return }
        // Without an owner there is no account to poll for, so nothing is started.
        if (followupOwner == null) return
        val generation = authGeneration
        followupPoll = viewModelScope.launch { vip.goldclaw.clawdesk.startFollowupPolling(this@AppStore, generation) }
    }

    /**
     * Card mode follows only the open conversation's queue; snapshots for other conversations are
     * kept until those conversations are opened.
     */
    internal fun noteFollowupQueue(convKey: String, queue: Api.FollowupQueue?) {
        queue?.let { followupQueues[convKey] = it } ?: followupQueues.remove(convKey)
        if (convKey == conversationId) queueCardMode = QueueCards.cardMode(queue?.version)
    }

    /**
     * Clears every piece of queue-card state, including pending composer merges and live-page
     * reload keys; logout calls it.
     */
    private fun resetQueueCards() {
        queueCardMode = false
        followupQueues.clear()
        queueSynced = true
        queueCardBusy.clear()
        queueDeleteFailed.clear()
        queueEditingKey = null
        queueEditText = ""
        queueEditBase = null
        queueNotice = null
        composerMergeRequest = null
        livePageReloadTried.clear()
    }

    // 没有可展示的卡片状态时返回 null。
    private fun queueRow(q: QueuedSend): QueueCards.Row? {
        val state = QueueCards.rowState(q.state, q.serverId) ?: return null
        // The row carries only the number of files, not the files themselves.
        return QueueCards.Row(q.id, q.serverId, q.text, q.files.size, state, q.queueRank, q.steerReturned, q.updatedAt)
    }

    // Queued-message handling: building queue card rows, steering,
    // deleting, editing and reordering queued sends, and looking up the latest
    // copy of a queued send.
    // Card rows for the visible queued sends; entries without a row are skipped.
    val queueCardRows: List<QueueCards.Row>
        get() {
            // Rows are built from visible items only, so hidden states never become cards.
            val rows = visibleQueuedSends.mapNotNull { queueRow(it) }
            return QueueCards.cards(rows, queueCardMode)
        }

    // The visible queued sends, minus those shown as cards when card mode is on.
    val threadQueuedSends: List<QueuedSend>
        get() = if (!queueCardMode) visibleQueuedSends else {
            // In card mode an item stays in the thread when it has no row or when its row state is
            // not a card state.
            visibleQueuedSends.filter { q -> queueRow(q)?.let { QueueCards.isCardState(it.state) } != true }
        }

    // Whether the open conversation's server queue reports a steer point.
    val queueSteerReady: Boolean
        get() {
            val id = conversationId ?: return false
            return followupQueues[id]?.steerReady == true
        }
    /**
     * An in-flight cancel counts as Deleting, even though it is tracked in followupCancellationIds
     * rather than in the busy map.
     */
    fun queueCardBusyFor(key: String): QueueCards.Busy? =
        queueCardBusy[key] ?: if (key in followupCancellationIds) QueueCards.Busy.Deleting else null

    // Replace one queued entry in place, keyed by id.
    internal fun replaceQueued(key: String, change: (QueuedSend) -> QueuedSend) {
        // A key that is not in the queue is ignored.
        val i = queuedSends.indexOfFirst { it.id == key }
        if (i >= 0) queuedSends[i] = change(queuedSends[i])
    }

    // Steer a queued card into the running task. Repeated taps are absorbed
    // through the per-card busy slot.
    fun steerQueueCard(key: String) {
        // Needs a server id, a conversation (the item's, else the open one) and a session; if any
        // is missing it returns without a message.
        val send = queuedSends.firstOrNull { it.id == key } ?: return
        val qid = send.serverId ?: return
        // Blocked while the card is busy or being deleted.
        if (queueCardBusyFor(key) != null) return
        val cid = send.conversationId ?: conversationId ?: return
        val session = Api.captureFollowupSession() ?: return
        val gen = authGeneration
        // The busy slot is taken before launching, and the background steer runs with the captured
        // generation and session.
        queueCardBusy[key] = QueueCards.Busy.Steering
        queueNotice = null
        viewModelScope.launch {
            steerQueueCard(gen, key, qid, cid, session)
        }
    }

    // Delete a queue card.
    fun deleteQueueCard(key: String) {
        // A card open in the editor cannot be deleted. The failure callback returns true when it
        // handled the error: a result for an old account is ignored, and a refusal because the
        // item was taken shows a notice and wakes the poller. Any other error marks the card
        // failed and returns false.
        if (queueEditingKey == key) return
        queueDeleteFailed.remove(key)
        val gen = authGeneration
        cancelQueuedSend(key) { e ->
            if (gen != authGeneration) true
            else if (QueueCards.deleteTaken((e as? ApiError)?.code)) {
                queueNotice = "这条已开始处理，不能删除"
                followupWake.trySend(Unit)
                true
            } else {
                queueDeleteFailed[key] = true
                false
            }
        }
    }

    // Start editing a card when QueueCards.edit allows it.
    fun beginQueueEdit(key: String) {
        // Editing opens only when QueueCards.edit, given the row, whether the queue is synced, the
        // card's busy state and the current editing key, returns enabled.
        val q = queuedSends.firstOrNull { it.id == key } ?: return
        val row = queueRow(q) ?: return
        if (!QueueCards.edit(row, queueSynced, queueCardBusy
                .let { queueCardBusyFor(key) }, queueEditingKey).enabled) return
        queueEditingKey = key
        queueEditText = q.text
        queueEditBase = QueueCards.beginEditBase(row)
        queueNotice = null
    }

    fun cancelQueueEdit() {
        val key = queueEditingKey
        // An edit whose card is busy (e.g. saving) stays open.
        if (key != null && queueCardBusy[key] != null) return
        queueEditingKey = null
        queueEditText = ""
        queueEditBase = null
    }

    // Save the open edit: unchanged text just closes the editor, a real change
    // is sent in the background while the card is marked Saving.
    fun saveQueueEdit() {
        // If the item vanished while it was being edited, the editor closes. An item without a
        // server id, or a base recorded for another key, leaves the editor open and does nothing.
        val key = queueEditingKey ?: return
        val q = queuedSends.firstOrNull { it.id == key } ?: run {
            queueEditingKey = null; queueEditBase = null; return
        }
        val qid = q.serverId ?: return
        val base = queueEditBase?.takeIf { it.key == key } ?: return
        val text = queueEditText
        // Disabled leaves the editor open doing nothing, and Unchanged closes it through
        // cancelQueueEdit; only Save goes on to the server.
        when (QueueCards.saveDecision(text, base.original, base.fileCount)) {
            QueueCards.SaveDecision.Disabled -> return
            QueueCards.SaveDecision.Unchanged -> { cancelQueueEdit(); return }
            QueueCards.SaveDecision.Save -> Unit
        }
        // A save already running for this card blocks a second one.
        if (queueCardBusy[key] != null) return
        val session = Api.captureFollowupSession() ?: return
        val gen = authGeneration
        queueCardBusy[key] = QueueCards.Busy.Saving
        queueNotice = null
        viewModelScope.launch { saveQueueEdit(gen, key, qid, text, base, session, q) }
    }

    // Latest copy of a queued send: taken from the server list when one is
    // available, otherwise built from the local entry.
    internal suspend fun latestQueuedForStale(
        key: String, serverId: String,
        cid: String?, session: Api.FollowupSession,
    ): Api.Followup? {
        // When a conversation id is given and the server list loads, that list wins, even if it
        // lacks the item, in which case null is returned. Only when no list could be fetched is a
        // Followup rebuilt from the local copy, with empty strings standing for a missing
        // conversation or after-task id.
        val listed = cid?.let { id ->
            withContext(Dispatchers.IO) { runCatching { Api.followupsWithQueue(id, session) }.getOrNull() }
        }
        if (listed != null) return listed.items.firstOrNull { it.id == serverId }
        val q = queuedSends.firstOrNull { it.id == key } ?: return null
        return Api.Followup(
            serverId, q.id, q.conversationId ?: "", q.afterTaskId ?: "", q.taskId, q.text, q.files.map { it.id },
            q.state, updatedAt = q.updatedAt,
        )
    }

    // Apply a saved edit to the local entry and close the editor.
    internal fun finishQueueEdit(key: String, row: Api.Followup) {
        // The journal save is best effort, and the editor closes only if it still shows this card.
        replaceQueued(key) { it.copy(text = row.message, updatedAt = row.updatedAt ?: it.updatedAt) }
        persistFollowups()
        if (queueEditingKey == key) {
            queueEditingKey = null; queueEditText = ""; queueEditBase = null
        }
    }

    /**
     * Used when the server started processing an item that is being edited. The editor closes, and
     * a real change is merged into any pending composer text with QueueCards.mergeIntoDraft.
     */
    internal fun queueEditTaken(key: String, edited: String, original: String) {
        if (queueEditingKey == key) {
            queueEditingKey = null; queueEditText = ""; queueEditBase = null
        }
        // Only an actual change is handed back to the composer.
        if (edited == original) return
        composerMergeRequest = QueueCards.mergeIntoDraft(edited, composerMergeRequest ?: "")
        queueNotice = "这条已开始处理，你的修改已放回输入框"
    }

    /**
     * While the card is busy, its own request decides the outcome, so this check waits. Otherwise,
     * once QueueCards.editingLost reports the row gone, the edit is handed back against the base's
     * original text, else the item's text, else empty.
     */
    internal fun checkQueueEditingLost() {
        val key = queueEditingKey ?: return
        if (queueCardBusy[key] != null) return
        val rows = visibleQueuedSends.mapNotNull { queueRow(it) }
        if (!QueueCards.editingLost(key, rows)) return
        val original = queueEditBase?.takeIf { it.key == key }?.original
            ?: queuedSends.firstOrNull { it.id == key }?.text ?: ""
        queueEditTaken(key, queueEditText, original)
    }

    // Reorder cards: applies the new ranks locally at once, then syncs the
    // order to the server in the background together with the previous ranks.
    fun reorderQueueCards(keys: List<String>) {
        // keys are in the new order and ranks start at 1. Example: keys [b, a] give b rank 1 and a
        // rank 2. Only keys with a server id are sent, and with fewer than two of them there is no
        // server call, though the local ranks have already changed.
        val cid = conversationId ?: return
        val session = Api.captureFollowupSession() ?: return
        // Previous ranks are captured before any change, so the background job receives the old
        // order.
        val previousRanks = queuedSends.filter { it.id in keys }.associate { it.id to it.queueRank }
        keys.forEachIndexed { index, key -> replaceQueued(key) { it.copy(queueRank = index + 1) } }
        val orderIds = keys.mapNotNull { key -> queuedSends.firstOrNull { it.id == key }?.serverId }
        if (orderIds.size < 2) return
        val gen = authGeneration
        viewModelScope.launch {
            runReorderQueueCards(this@AppStore, orderIds, gen, previousRanks, cid, session)
        }
    }

    // Returns the pending composer merge text and clears it.
    fun takeComposerMergeRequest(): String? =
        composerMergeRequest.also { composerMergeRequest = null }

    /** 直链文章需要重载时，在空闲时刷新一次当前对话。 */
    fun followLivePages() {
        // The tried keys are passed to LivePagePolicy.reloadKeyFor, and the returned key is
        // recorded before the refresh starts, so a refresh runs only once per key.
        val key = LivePagePolicy.reloadKeyFor(
            LivePageCenter.pages.toList(),
            conversationId,
            messages.mapNotNull { it.serverId },
            livePageReloadTried
        ) ?: return
        livePageReloadTried.add(key)
        viewModelScope.launch { refreshConversationIfIdle() }
    }

    /** 回复可见文字：有可见的直链文章时按文章规则取，否则按摘要卡片取。 */
    fun replyPlainText(m: ChatMsg): String {
        // The second argument to LivePagePolicy.display is whether the message already has a
        // server id.
        val center = LivePageCenter
        // With no visible live page, the summary-card rule below is used instead.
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

    /**
     * Before the task id is known, the stop is only recorded as pendingStop. stopping is set at
     * once, so the stop request cannot be made twice.
     */
    fun stopCurrentTurn() {
        if (!streaming || stopping) return
        val taskId = currentTaskId
        if (taskId == null) {
            pendingStop = true
            stopping = true
            return
        }
        requestStop(taskId)
    }

    /**
     * On success stopping stays true, and the turn's own end path, finishStreaming or
     * finishStopped, resets it. A failure clears it and shows the error only if the same task is
     * still streaming under the same account.
     */
    internal fun requestStop(taskId: String) {
        stopping = true
        val generation = authGeneration
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { Api.cancelTask(taskId) }
            }
            if (authGeneration != generation) return@launch
            val e = r.exceptionOrNull()
            if (e != null && streaming && currentTaskId == taskId) {
                stopping = false
                loadError = (e as? ApiError)?.message ?: "没停下来,请再试一次"
            }
        }
    }

    /** 调试用：Prefs 里设了探针文字时，摆出一轮长时间的浏览器任务，
     *  等停止键按下后按"已停止"收尾，再发出排队的消息。 */
    suspend fun runStopProbeIfRequested() {
        // Stages a fake turn: a user message dated 128 s ago, a streaming reply, 35 finished
        // navigate steps, one open click step and a queued message. With no task id set,
        // stopCurrentTurn takes the pendingStop path and sets stopping. This loop sees that within
        // 200 ms, waits 2.5 s, ends the turn as stopped and starts follow-up polling.
        val probeText = Prefs.debugStopProbe ?: return
        delay(2000L)
        // Skipped if a real turn started, or the app left the App phase, during the 2 s wait.
        if (streaming || phase != Phase.App) return
        val now = System.currentTimeMillis()
        val start = now - 128000
        messages.add(ChatMsg("user", "帮我在小红书上搜一下杭州周末亲子活动", sentAt = start))
        messages.add(
            ChatMsg("assistant", "正在尝试打开搜索结果页,页面还没加载出来,我再试一次…", true, sentAt = start + 1000)
        )
        streaming = true
        lastTurnDone = false
        turnStartedAt = start
        toolSteps.clear()
        liveToolMarks.clear()
        clearThinking()
        for (i in 0 until 35) {
            // Steps start at start + i*3500 ms and last 2800 ms, so the last of the 35 begins at
            // start + 119 000 ms, 9 s before now.
            toolSteps.add(ToolStep("browser", "navigate", start + i * 3500L, 2800, true))
        }
        toolSteps.add(ToolStep("browser", "click 搜索", now - 6000))
        toolHint = "正在浏览器"
        queuedSends.add(QueuedSend(probeText, emptyList(), conversationId))
        followBottom = true
        // The fake reply was the last message added, so its id is taken from the end of the list.
        val replyId = messages.last().id
        while (!stopping) {
            delay(200L)
        }
        delay(2500L)
        finishStopped(replyId, null)
        sendNextQueued()
    }

    /**
     * Ends a turn as stopped: every turn flag is reset, open tool steps are frozen and the reply
     * is marked stopped with its elapsed time. The streamed text is kept, and partial is used only
     * when nothing was streamed.
     */
    private fun finishStopped(replyId: String, partial: String?) {
        // Example: a turn that started at t and stopped at t + 42 s gives stoppedAfterMs 42000; a
        // clock that moved backwards gives 0.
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
                stoppedAfterMs = elapsed
            )
        }
    }

    internal fun clearThinking() {
        liveThinking.clear()
    }

    internal fun previewTurnStartedAt(at: Long) {
        turnStartedAt = at
    }
    val chatFontStep: Int get() = chatFontStepState.intValue
    /**
     * Clamped again on read, so a stored step outside 0..5 still picks a valid scale.
     */
    val chatFontScale: Float get() =
        CHAT_FONT_SCALES[chatFontStep.coerceIn(0, CHAT_FONT_SCALES.lastIndex)]

    fun setChatFontStep(step: Int) {
        // Example: step 9 is stored as 5 and step -1 as 0.
        chatFontStepState.intValue = step.coerceIn(0, CHAT_FONT_SCALES.lastIndex)
        Prefs.chatFontStep = chatFontStepState.intValue
    }

    /**
     * A missing file makes decodeFile return null and any other failure is caught, so the result
     * is null rather than an exception.
     */
    private fun loadAvatarFile(): ImageBitmap? = runCatching {
        BitmapFactory.decodeFile(Prefs.avatarFile.path)?.asImageBitmap()
    }.getOrNull()

    /** A null jpeg removes the avatar (setUserAvatarTask). */
    fun setUserAvatar(jpeg: ByteArray?) {
        // Without a session nothing happens; the session and generation are captured for the
        // background task.
        val session = Api.captureFollowupSession() ?: return
        val generation = authGeneration
        viewModelScope.launch { setUserAvatarTask(jpeg, generation, session) }
    }

    /**
     * Each outcome is applied only while neither the account generation nor the session has
     * changed, and this is checked again after the IO writes. The cache is written before the
     * shown bitmap changes, so the two agree.
     */
    internal suspend fun syncAvatar() {
        val homeAtStart = authGeneration
        // Capture the session first so every write below can prove it still
        // belongs to the server it was fetched from.
        val capture = Api.captureFollowupSession()
        if (capture == null) return
        val outcome = withContext(Dispatchers.IO) { capture.fetchAvatarOrNull() }
        if (outcome == null) return
        if (homeAtStart != authGeneration || !Api.isSessionCurrent(capture)) return
        when (outcome) {
            is Api.AvatarFetch.Found -> {
                // An avatar that does not decode is neither cached nor shown.
                val bitmap = withContext(Dispatchers.IO) { outcome.decodeAvatar() }
                if (bitmap == null) return
                val saved = withContext(Dispatchers.IO) { capture.cacheAvatar(outcome) }
                if (!saved) return
                if (homeAtStart == authGeneration && Api.isSessionCurrent(capture)) userAvatar = bitmap.asImageBitmap()
            }
            Api.AvatarFetch.Absent -> {
                val saved = withContext(Dispatchers.IO) { capture.clearAvatarCache() }
                if (!saved) return
                if (homeAtStart == authGeneration && Api.isSessionCurrent(capture)) userAvatar = null
            }
            // Unchanged with nothing shown reloads the saved file.
            Api.AvatarFetch.Unchanged -> {
                // Nothing new on the server: fall back to the saved file if nothing is shown yet.
                if (userAvatar == null && Api.isSessionCurrent(capture))
                    userAvatar = loadAvatarFile()
            }
        }
    }

    /**
     * Local consent state is cleared once the IO work has returned normally; an exception from it
     * leaves the state unchanged.
     */
    suspend fun revokeAiConsent() {
        withContext(Dispatchers.IO) { revokeAiConsentWork() }
        aiConsentVersion = null
        consentGrantError = null
    }

    /**
     * Turning it off also stops any reply being read aloud.
     */
    fun toggleVoiceReply() {
        voiceReplyEnabled = !voiceReplyEnabled
        Prefs.voiceReplyEnabled = voiceReplyEnabled
        if (!voiceReplyEnabled) VoicePlayer.stop()
    }

    /**
     * Leaving selection mode clears the selection.
     */
    fun setSelecting(on: Boolean) {
        filesSelecting = on
        if (!on) filesSelected = emptySet()
    }

    internal fun openFolder(folder: FileFolder?) {
        filesFolder = folder
        setSelecting(false)
    }

    fun toggleSelect(id: String) {
        filesSelected =
            if (id in filesSelected) filesSelected - id else filesSelected + id
    }

    fun selectAll(ids: Collection<String>, on: Boolean) {
        filesSelected = if (on) ids.toSet() else emptySet()
    }

    val uploading: Boolean get() = pending.any { it.uploading }

    /**
     * The target list is replaced only after loadFiles returns on IO; filesLoading covers that
     * wait.
     */
    fun refreshFiles(area: String) {
        viewModelScope.launch {
            filesLoading = true
            val result = withContext(Dispatchers.IO) { loadFiles(area) }
            filesLoading = false
            val target = if (area == "outbound") outputs else inboundFiles
            target.clear()
            target.addAll(result)
        }
    }

    /**
     * Only one batch runs at a time. Example: three files with one already deleting give a batch
     * of two and progress 0/2, while a single-file batch shows no counter.
     */
    fun deleteFiles(area: String, files: List<Api.RemoteFile>) {
        if (filesDeleteProgress != null) return
        // Files already being deleted are skipped.
        val batch = files.filter { it.id !in filesDeleting }
        if (batch.isEmpty()) return
        val target = if (area == "outbound") outputs else inboundFiles
        val total = batch.size
        filesError = null
        filesDeleteProgress = if (total > 1) 0 to total else null
        filesDeleting = filesDeleting + batch.map { it.id }
        val gen = authGeneration
        viewModelScope.launch {
            vip.goldclaw.clawdesk.deleteFiles(batch, this@AppStore, gen, target, total, area)
        }
    }

    /**
     * Attaches a file. @return false when there is no room for another
     * attachment or no session.
     */
    internal fun attach(name: String, mime: String, prepare: suspend () -> PreparedAttachment?): Boolean {
        // AttachmentRules.room decides whether there is space. The placeholder is added before
        // preparation starts, so the composer shows it at once.
        if (AttachmentRules.room(pending) <= 0) return false
        val session = Api.captureFollowupSession() ?: return false
        val gen = authGeneration
        val item = PendingAttachment(name = name, mime = mime)
        pending.add(item)
        // A preparer that gives nothing counts as one that throws: the item keeps "读不到这个文件".
        viewModelScope.launch { attachAttachmentJob(gen, session, item) { checkNotNull(prepare()) } }
        return true
    }

    /**
     * Looked up by localId on each call, so an update for an attachment already removed is
     * dropped.
     */
    internal fun updateAttachment(localId: String, change: (PendingAttachment) -> PendingAttachment) {
        val index = pending.indexOfFirst { it.localId == localId }
        if (index >= 0) pending[index] = change(pending[index])
    }

    fun removeAttachment(localId: String) {
        // Removing any attachment also clears the upload error.
        pending.removeAll { it.localId == localId }
        uploadError = null
    }

    /**
     * Only uploaded items, those with a file id, are taken; items still uploading stay in pending.
     */
    private fun takeReadyAttachments(): List<Api.UploadedFile> {
        val ready = pending.filter { it.fileId != null }
        // Taking ready files also clears any stale upload error.
        pending.removeAll { it.fileId != null }
        uploadError = null
        return ready.map { Api.UploadedFile(it.fileId!!, it.name, null) }
    }

    /**
     * Leaving a conversation stops voice and snaps the reveal. Opening a different one picks card
     * mode from its cached server queue and closes any open card edit, while setting the same id
     * again only persists it.
     */
    internal fun setConversation(id: String?) {
        val leaving = conversationId != null && conversationId != id
        if (leaving) VoicePlayer.stop()
        // A reply still being revealed belongs to the conversation being left.
        if (leaving) reveal.snap()
        if (conversationId != id) {
            // Queue editing state is reset for the newly opened conversation.
            val snapshot = id?.let { followupQueues[it] }
            queueCardMode = QueueCards.cardMode(snapshot?.version)
            queueEditingKey = null
            queueEditText = ""
            queueEditBase = null
            queueNotice = null
        }
        conversationId = id
        Prefs.lastConversationId = id
    }

    /**
     * Shows the cached screen first, then checks identity in the background. A 401 or 403 logs
     * out. Any other failure keeps the restored app and only re-checks consent, skipping the rest
     * of the post-login loading.
     */
    fun boot() {
        bootStartedAt = System.currentTimeMillis()
        val generation = authGeneration
        // Captured before launching, so a login change during the check is caught through
        // isSessionCurrent.
        val session = Api.captureFollowupSession()
        viewModelScope.launch {
            if (!Api.isLoggedIn()) { phase = Phase.Login; return@launch }
            restoreFromCache()
            // 先进入应用,再在后台确认"我是谁"。
            phase = Phase.App
            val identity = withContext(Dispatchers.IO) { runCatching { Api.identity(session) } }
            // The result is ignored if the account changed, there was no session, or the session
            // is no longer current.
            if (generation != authGeneration || session == null ||
                !Api.isSessionCurrent(session)) return@launch
            identity.getOrNull()?.let(::applyIdentity)
            identity.exceptionOrNull()?.let { e ->
                Log.w("ClawDesk", "boot identity failed: $e")
                if ((e as? ApiError)?.status == 401 || (e as? ApiError)?.status == 403) {
                    logout()
                    loadError = "登录已过期,请重新登录"
                } else {
                    // 临时网络失败不等同于 401：仍保留本地 token 和缓存，
                    // 让用户能停留在已恢复的应用内并重新探活。
                    refreshAiConsent()
                }
                return@launch
            }
            afterAuthenticated()
        }
    }

    // 只用本机缓存画第一屏(不打网络)。
    // 只在未选会话且消息区空时补填,绝不覆盖用户已经点出来 / 正在流式的状态。
    private fun restoreFromCache() {
        // An empty cached list is ignored, so it does not wipe a list already in memory.
        Api.cachedConversations()?.takeIf { it.isNotEmpty() }?.let {
            conversations.clear()
            conversations.addAll(it)
        }
        if (conversationId != null || messages.isNotEmpty()) return
        val last = Prefs.lastConversationId ?: return
        Api.cachedMessages(last)?.takeIf { it.isNotEmpty() }?.let {
            messages.addAll(historyMessages(it))
            // The cached page's cursor is reused, so loading earlier messages works before the
            // network answers.
            earlierCursor = Api.cachedMessagePage(last)?.nextCursor
            setConversation(last)
            // Marks the list for a single server refresh in restoreLastConversation.
            restoredFromCache = true
        }
    }

    // 登录成功后立即进入应用并开始拉数据。
    fun onLoggedIn() {
        // Takes a new generation first, so anything still running for the previous account is
        // ignored, and puts consent back into the checking state. An identity failure other than
        // 401 or 403 still runs the rest of the loading.
        val generation = ++authGeneration
        val session = Api.captureFollowupSession()
        TaskActivityService.onAccountChanged()
        aiConsentVersion = null
        consentChecking = true
        consentError = null
        consentGrantError = null
        consentNeedsUpdate = false
        phase = Phase.App
        loadError = null
        viewModelScope.launch {
            // The session captured before launching must still be current; otherwise a logout or
            // another login happened in between.
            if (generation != authGeneration || session == null ||
                !Api.isSessionCurrent(session)) return@launch
            withContext(Dispatchers.IO) { runCatching { Api.identity(session) } }
                .onSuccess {
                    if (generation == authGeneration && Api.isSessionCurrent(session)) {
                        applyIdentity(it)
                        afterAuthenticated()
                    }
                }
                .onFailure {
                    if (generation != authGeneration || !Api.isSessionCurrent(session)) return@launch
                    if ((it as? ApiError)?.status == 401 || (it as? ApiError)?.status == 403) {
                        logout(); loadError = "登录已过期,请重新登录"
                    } else afterAuthenticated()
                }
        }
    }

    // 未识别 → 临时称呼「钳多多」;识别了 → 用名字。这里只存名字。
    internal fun applyIdentity(id: Api.Identity) {
        // Example: filled with a name gives that name and agentNamed true; an empty name, or a
        // record that is not filled, gives 钳多多 and agentNamed false.
        val named = id.filled && !id.name.isNullOrEmpty()
        val name = if (named) id.name else "钳多多"
        agentNamed = named
        agentName = name
        Prefs.agentName = name
    }

    /**
     * me() and the brain overview start in parallel while the conversation list refreshes and the
     * last conversation is restored. The follow-up journal is restored and polling started only
     * after me() supplies the user id, which is part of the journal owner key.
     */
    internal fun afterAuthenticated() {
        // 账号和会话与 brain overview 并行拉取,不等它。
        refreshAiConsent()
        val generation = authGeneration
        viewModelScope.launch {
            val meTask = async(Dispatchers.IO) { runCatching { Api.me() }.getOrNull() }
            val brainTask = async(Dispatchers.IO) { runCatching { Api.brainOverview() }.getOrNull() }
            refreshConversations()
            restoreLastConversation()
            val me = meTask.await()
            if (generation != authGeneration) return@launch
            // If me() failed, the account, owner id and follow-up queue stay as they were.
            me?.let { me ->
                account = me.account; Prefs.account = me.account
                followupAccountId = me.userId
                applyWeChatBindingNotice(me.wechatBindingNotice)
                // Restoring comes before polling, so the poller starts with the journal items
                // already in the queue.
                restoreFollowups()
                startFollowupPolling()
            }
            // Child launch, so the avatar sync doesn't delay applying the brain overview.
            launch { afterAuthenticatedSyncAvatar() }
            LivePageCenter.refresh(true, Api.isLoggedIn())
            val overview = brainTask.await()
            if (generation != authGeneration) return@launch
            // A failed overview counts as disabled and leaves the page count null.
            brainEnabled = overview?.enabled == true
            brainPageCount = overview?.pages?.size
        }
    }

    // ── AI 处理同意 ────────────────────────────────
    fun refreshAiConsent() {
        // The generation is captured so that a consent result for a previous account is not
        // applied.
        val generation = authGeneration
        consentChecking = true; consentError = null
        // The version comes from Api.me(); a 401 logs out, other failures set consentError.
        viewModelScope.launch { refreshAiConsent(generation) }
    }

    fun grantAiConsent() {
        // 提交中或检查中不重复授权;旧登录代的回调不能改重新登录或切换账号后的状态。
        if (consentSubmitting || consentChecking) return
        val generation = authGeneration
        consentSubmitting = true; consentGrantError = null
        viewModelScope.launch { vip.goldclaw.clawdesk.grantAiConsent(generation, this@AppStore) }
    }

    // 让用户重新阅读并授权。
    fun requestAiConsentAgain() {
        // Only the local version is cleared; nothing is sent to the server here.
        aiConsentVersion = null
    }

    /**
     * Failures are ignored and keep the current list, and a result that arrives for a previous
     * account is dropped.
     */
    fun refreshConversations() {
        val generation = authGeneration
        viewModelScope.launch { runCatching { withContext(Dispatchers.IO) { Api.conversations() } }
            .getOrNull()?.let {
                if (generation == authGeneration) {
                    conversations.clear()
                    conversations.addAll(it)
                }
            } }
    }

    // 冷启 / 重登录后,把上次打开的会话重新拉回消息区。
    // 已从缓存恢复的同一会话则用服务端的页刷新;会话已被删(404)就清空。
    private suspend fun restoreLastConversation() {
        // Handles two cases. On an empty screen the last conversation is opened quietly. A list
        // restored from cache for that same conversation is replaced once by the server page,
        // unless a turn is streaming, and a 404 clears the restored view.
        val last = Prefs.lastConversationId ?: return
        if (conversationId == null && messages.isEmpty()) {
            openConversation(last, quiet = true); return
        }
        // Only the first call after a cache restore refreshes; the flag is cleared before the
        // request, so later calls skip this path.
        if (!restoredFromCache || conversationId != last || streaming) return
        restoredFromCache = false
        val requestedConversation = last
        val generation = historyGeneration
        val result = withContext(Dispatchers.IO) { runCatching {
            Api.messagesPage(requestedConversation)
        } }
        val page = result.getOrNull()
        if (page != null && conversationId == requestedConversation &&
            !streaming && historyGeneration == generation) {
            val previous = messages.toList()
            val previousConversation = conversationId
            // The server history is combined with the running turn's user and reply copies by
            // FollowupSafety.restoreLiveMessages, instead of replacing the list outright.
            val canonical = FollowupSafety.restoreLiveMessages(
                history = historyMessages(page.items),
                streaming = streaming,
                activeConversation = activeTurnConversation,
                targetConversation = page.conversationId,
                user = activeTurnUser,
                reply = activeTurnReply,
            )
            messages.clear(); messages.addAll(canonical)
            earlierCursor = page.nextCursor
            setConversation(page.conversationId)
            // Voice files made for the cached rows move to the new rows by matching reply text.
            if (previous.isNotEmpty() && previousConversation == page.conversationId) {
                carryOverVoiceState(previous)
            }
            stopVoiceIfOrphaned()
            restoreProcessHistory(page.conversationId)
        }
        // A 404 for a page that was not superseded means the conversation is gone, so the cached
        // view is emptied.
        if (page == null && historyGeneration == generation &&
            (result.exceptionOrNull() as? ApiError)?.status == 404) {
            messages.clear(); earlierCursor = null; setConversation(null)
        }
    }

    // 打开历史会话：拉它的消息页填进来,作为你现在正在聊的那条线程,后续追问接着聊。
    // quiet=true 用于冷启/重登录自动恢复:若被删/网络断就当没有,不弹横幅(只清持久 id)。
    suspend fun openConversation(id: String, quiet: Boolean = false) {
        // A quiet reopen of the current conversation first waits on reveal.awaitDone(650). The
        // page is applied only if no newer open started meanwhile; a superseded call returns
        // without touching loadingHistory and leaves it to the newer call.
        if (quiet && id == conversationId) reveal.awaitDone(650)
        val opening = ++historyGeneration
        loadingEarlier = false
        loadingHistory = true
        val loaded = withContext(Dispatchers.IO) { runCatching { Api.messagesPage(id) } }
        if (opening != historyGeneration) return
        loadingHistory = false
        loaded.onSuccess {
            val previous = messages.toList()
            val previousConversation = conversationId
            messages.clear()
            messages.addAll(historyMessages(it.items))
            earlierCursor = it.nextCursor
            // The list jumps to the newest message only when switching conversations, not when
            // reloading the same one.
            if (previousConversation != it.conversationId) followBottom = true
            setConversation(it.conversationId)
            restoreProcessHistory(it.conversationId)
            if (previous.isNotEmpty() && previousConversation == it.conversationId) {
                carryOverVoiceState(previous)
            }
            stopVoiceIfOrphaned()
        }.onFailure {
            // A quiet open forgets the saved id, so the next start does not try it again, while a
            // visible open shows an error instead.
            if (quiet) Prefs.lastConversationId = null
            else loadError = (it as? ApiError)?.message ?: "打不开这个会话"
        }
    }

    // 为最近 12 条缺少过程或投递回执的助手消息补拉任务过程
    private fun restoreProcessHistory(convId: String) {
        // Captured now so restoreProcessHistoryWork receives the account generation current at request
        // time.
        val generation = authGeneration
        // Takes at most the last 12 assistant rows that have a task id and lack a process or a
        // delivery receipt. Example: with 20 such rows, only the newest 12 are fetched.
        val targets = messages
            .filter {
                it.role == "assistant" && it.taskId != null &&
                    (it.process == null || it.deliveryReceipt == null)
            }
            .takeLast(12)
            .map { it.id to it.taskId!! }
        viewModelScope.launch {
            restoreProcessHistoryWork(this@AppStore, targets, generation, convId)
        }
    }

    /**
     * Rows whose server id is already present are filtered out before the page is prepended, so
     * overlapping pages add no duplicates. The loading flag is cleared only when no newer open
     * replaced the list.
     */
    fun loadEarlierMessages() {
        val id = conversationId ?: return
        val cursor = earlierCursor ?: return
        if (loadingEarlier || streaming) return
        val generation = historyGeneration
        loadingEarlier = true
        viewModelScope.launch {
            try {
                val page = withContext(Dispatchers.IO) { Api.messagesPage(id, before = cursor) }
                // 会话、游标或代次已变，或正在生成：丢弃这一页
                if (conversationId != id || earlierCursor != cursor ||
                    historyGeneration != generation || streaming
                ) return@launch
                val known = messages.mapNotNull { it.serverId }.toSet()
                // Inserting at index 0 keeps the page's own order, placed above the current first
                // row.
                messages.addAll(0, historyMessages(page.items.filter { it.id !in known }))
                earlierCursor = page.nextCursor
            } catch (e: Exception) {
                if (conversationId == id && historyGeneration == generation) {
                    loadError = (e as? ApiError)?.message ?: "更早消息加载失败，请重试"
                }
            } finally {
                if (historyGeneration == generation) loadingEarlier = false
            }
        }
    }

    fun openConversationAsync(id: String) {
        viewModelScope.launch { openConversation(id) }
    }

    /**
     * Switches to chat and closes settings, opening the conversation only if it is not already the
     * current one.
     */
    fun openFromNotification(id: String) {
        route = Route.Chat
        settingsPage = null
        if (conversationId != id) {
            openConversationAsync(id)
        }
    }

    fun refreshAfterCall(serverConversationId: String? = null) {
        viewModelScope.launch {
            refreshConversations(serverConversationId)
        }
    }

    /**
     * Bumping historyGeneration makes any page load still running for the old conversation drop
     * its result. The new draft id stops a turn started from the old draft from switching this
     * screen to its conversation.
     */
    fun newConversation() {
        VoicePlayer.stop()
        historyGeneration++
        loadingHistory = false
        loadingEarlier = false
        earlierCursor = null
        setConversation(null)
        draftIdentity = UUID.randomUUID().toString()
        messages.clear()
        followBottom = true
        lastTurnDone = false
        toolHint = null
        toolSteps.clear()
        liveToolMarks.clear()
        clearThinking()
    }

    /**
     * ReplyOptions.visible is told whether a turn is busy and whether a pending or restoring
     * follow-up is visible.
     */
    val visibleReplyOptions: List<String>
        get() = ReplyOptions.visible(
            messages,
            streaming || recovering || stopping,
            visibleQueuedSends.any {
                it.state in pendingFollowupStates || it.state == "restore_composer"
            },
            conversations.firstOrNull { it.id == conversationId }?.sourceType,
        )

    /**
     * Only an option currently offered can be sent, and only when the last message is an assistant
     * reply. The options are hidden before sending and come back on failure only if that reply is
     * still last.
     */
    fun sendReplyOption(text: String): Boolean {
        val option = text.trim()
        if (option.isEmpty() || option !in visibleReplyOptions) return false
        val index = messages.lastIndex
            .takeIf { it >= 0 && messages[it].role == "assistant" } ?: return false
        val msg = messages[index]
        // 发送前先收起选项；发送失败且该消息仍在末尾时再放回
        messages[index] = msg.copy(replyOptions = emptyList())
        val sent = send(option, emptyList())
        if (!sent) {
            val restoreIndex = messages.indexOfFirst { it.id == msg.id }
            if (restoreIndex >= 0 && restoreIndex == messages.lastIndex) {
                messages[restoreIndex] = messages[restoreIndex].copy(replyOptions = msg.replyOptions)
            }
            return sent
        }
        // send received an empty shared-file list, so it did not count this as a new message and
        // played no sound; the sound is played here after success.
        SoundFX.send()
        return sent
    }

    /**
     * Each check throws IllegalStateException with its message, so the caller learns why a shared
     * item was not sent: a turn is running, the account changed, the conversation did not open, or
     * send returned false.
     */
    suspend fun sendShared(
        id: String,
        text: String,
        files: List<Api.UploadedFile>,
        accountGeneration: Int,
    ) {
        check(!streaming && authGeneration == accountGeneration)
        openConversation(id)
        check(conversationId == id && !streaming && authGeneration == accountGeneration) {
            "无法打开分享记录，请重试"
        }
        route = Route.Chat
        check(send(text, files)) { "分享任务未保存，请重试" }
    }

    /**
     * Returns true when the message started a turn or was queued, and false when it was refused.
     * The text comes from queued when given; files come from queued, then sharedFiles, then ready
     * pending attachments. A turn starts only when nothing is streaming and no follow-up is
     * pending; otherwise the message is queued behind the running work.
     */
    fun send(text: String, sharedFiles: List<Api.UploadedFile>? = null, queued: QueuedSend? = null, fromVoice: Boolean = false): Boolean {
        // no sends into a conversation whose unsent content is still being restored
        if (queuedSends.any { it.state == "restore_composer" && FollowupSafety.sameRecoveryConversation(it.conversationId, conversationId) }) {
            loadError = "正在恢复未发送的内容，请稍候"; return false
        }
        val sourceText = queued?.text ?: text
        val raw = sourceText.trim()
        // Only a plain composer send counts as new: it plays the sound, is blocked while an upload
        // is in progress and consumes the pending attachments.
        val hasNewMessage = queued == null && sharedFiles == null
        // voice sends still go through while an upload is in progress
        if (hasNewMessage && !fromVoice && uploading) return false
        val files = queued?.files ?: sharedFiles ?: pending.mapNotNull { a -> a.fileId?.let { Api.UploadedFile(it, a.name, null) } }
        // Nothing to send: there is no text after trimming and no file.
        if (raw.isEmpty() && files.isEmpty()) return false
        if (hasNewMessage) SoundFX.send()
        val freezeRoute = !streaming && queuedSends.none { pendingFollowupStates.contains(it.state) }
        if (freezeRoute) {
            // This session is passed to conversation creation, streaming and delivery marking, so
            // the whole turn stays on the account it started with.
            val lockedRoute = Api.captureFollowupSession()
            if (lockedRoute == null) { loadError = "登录状态已失效，请重新登录后发送"; return false }
            val sendFileIds = files.map { it.id }
            val sendFileNames = files.map { it.name }
            // Attachments leave the composer now; their ids were already copied into files.
            if (hasNewMessage) takeReadyAttachments()

            // a brand-new turn: take the user back to the chat view
            if (queued == null && route != Route.Chat) {
                // Also closes settings, the brain page and any open folder.
                route = Route.Chat; settingsPage = null; brainPage = null; openFolder(null)
            }
            val generation = authGeneration
            // the conversation this turn was started against; null means the welcome ("new chat") screen
            val startedFromConversation = conversationId
            // If the user starts a new chat during this turn, draftIdentity changes, and the
            // conversation created for the turn is not pushed onto that screen.
            val startedFromDraftIdentity = draftIdentity
            val turnIdentity = UUID.randomUUID().toString()
            activeDraftIdentity = startedFromDraftIdentity
            activeTurnIdentity = turnIdentity

            // Attachment names and ids are paired by index.
            val userMsg = ChatMsg("user", raw, attachments = sendFileIds.mapIndexed { i, fid ->
                MsgAttachment(sendFileNames[i], fid, null, MsgAttachment.isImage(sendFileNames[i], null))
            })
            val reply = ChatMsg("assistant", "", streaming = true)

            activeTurnConversation = startedFromConversation
            activeTurnUser = userMsg; activeTurnReply = reply
            messages.add(userMsg); messages.add(reply); followBottom = true; streaming = true; lastTurnDone = false
            turnStartedAt = System.currentTimeMillis(); toolHint = null; toolSteps.clear(); liveToolMarks.clear(); clearThinking()
            reveal.start(reply.id)
            // The activity label is the text, or the first file name for a send with files only.
            val activityToken = TaskActivityService.begin(
                agentName, if (raw.isEmpty()) sendFileNames.firstOrNull().orEmpty() else raw, startedFromConversation
            )
            viewModelScope.launch {
                var turnTaskId: String? = null
                var activityFinished = false
                // finishActivity records that the activity was finished, so the finally block does
                // not also cancel it.
                fun finishActivity() { activityFinished = true; TaskActivityService.finish(activityToken) }
                var liveConversationId: String? = null

                try {
                    try {
                        // Checked before and after creating the conversation. A changed account
                        // throws here, and the catch below returns without applying anything
                        // because the generation differs.
                        if (authGeneration != generation) throw IllegalStateException("登录账号已变更")
                        // The placeholder title is built from the text, or from the first file
                        // name for a send with files only.
                        val placeholder = ConversationTitle.placeholder(raw.ifBlank { sendFileNames.firstOrNull().orEmpty() })
                        val cid = startedFromConversation
                            ?: withContext(Dispatchers.IO) { createSendConversation(placeholder, lockedRoute) }
                        liveConversationId = cid
                        if (authGeneration != generation) throw IllegalStateException("登录账号已变更")
                        activeTurnConversation = cid
                        // Only a turn started from the new-chat screen, while that screen still
                        // shows the same draft, switches to the created conversation.
                        if (startedFromConversation == null && conversationId == null && draftIdentity == startedFromDraftIdentity) {
                            setConversation(cid)
                        }
                        // Title known at turn start, from the list or else the placeholder;
                        // applyAutoTitle replaces a title only while it still equals the one
                        // passed as titleAtTurnStart.
                        val streamTitle = conversations.firstOrNull { it.id == cid }?.title ?: placeholder
                        TaskActivityService.attachConversation(activityToken, cid)
                        withContext(Dispatchers.IO) {
                            streamFollowupTask(cid, raw, sendFileIds, lockedRoute, { turnTaskId = it }, activityToken, this@AppStore, generation, userMsg, reply, turnIdentity, streamTitle)
                        }
                        // After the stream returns, a changed account means nothing from this turn
                        // is applied.
                        if (authGeneration != generation) return@launch
                        finishStreaming(null, reply.id)
                        // Delivery is marked in its own coroutine, so it does not hold up reading
                        // the reply aloud or the next queued send.
                        turnTaskId?.let { taskId ->
                            viewModelScope.launch { markReplyDelivered(this@AppStore, generation, cid, taskId, lockedRoute, reply) }
                        }
                        // Only a clean end is counted as done and read aloud.
                        lastTurnDone = true; finishActivity(); speakReplyIfEnabled(reply.id)
                    } catch (e: CancellationException) {
                        // Rethrown so coroutine cancellation is not handled as a send failure.
                        throw e
                    } catch (e: Exception) {
                        if (authGeneration != generation) return@launch
                        val taskId = turnTaskId
                        val liveConv = liveConversationId
                        // Three server answers keep the user's content instead of failing the
                        // turn. An unknown save result becomes a retained_unknown item, a message
                        // saved on the server makes the poller watch its conversation, and a
                        // rejection sends the content back to the composer. In each case the local
                        // user and reply rows are removed if their conversation is still on
                        // screen.
                        if (e is ApiError && FollowupSafety.saveResultUnknown(e.code, taskId)) {
                            val target = liveConv ?: startedFromConversation
                            preserveUnknownFollowup(target, e.draftId, raw, files)
                            finishStreaming(null, reply.id)
                            if (conversationId == target) messages.removeAll { it.id == userMsg.id || it.id == reply.id }
                            return@launch
                        }
                        if (e is ApiError && FollowupSafety.savedOnServer(e.code, taskId)) {
                            val target = liveConv ?: startedFromConversation
                            if (target != null) followupWatchedConversations.add(target)
                            loadError = "当前消息未发送，已保存在原会话，可取回编辑或撤回。"
                            startFollowupPolling()
                            finishStreaming(null, reply.id)
                            if (conversationId == target) messages.removeAll { it.id == userMsg.id || it.id == reply.id }
                            return@launch
                        }
                        if (e is ApiError && FollowupSafety.restoreRejectedInput(e.code, taskId)) {
                            val target = liveConv ?: startedFromConversation
                            preserveRejectedComposer(target, raw, files)
                            finishStreaming(null, reply.id)
                            if (conversationId == target) messages.removeAll { it.id == userMsg.id || it.id == reply.id }
                            return@launch
                        }
                        // A transport drop with a known task id is not a confirmed failure: keep following
                        // the server task until its terminal state is known.
                        if (taskId != null && e !is ApiError) {
                            TaskActivityService.note("连接断了一下,还在后台继续做…", activityToken)
                        }
                        // A stop becomes Stopped with any partial text, and any other API error,
                        // or a missing task id, fails at once with a message. A transport error
                        // with a known task id polls the task through recoverTurn for up to 15
                        // minutes.
                        val poll: TaskPoll = when {
                            e is ApiError && e.code == "TASK_STOPPED" -> TaskPoll.Stopped(e.partial)
                            e is ApiError || taskId == null -> TaskPoll.Failed((e as? ApiError)?.message ?: e.message ?: "网络出错了")
                            else -> recoverTurn(taskId, reply.id, userMsg.id, generation)
                        }
                        if (authGeneration != generation) return@launch
                        // A stopped turn is not counted as done, so lastTurnDone stays false and
                        // nothing is read aloud.
                        if (poll is TaskPoll.Stopped) {
                            finishStopped(reply.id, poll.partial)
                            lastTurnDone = false
                        } else {
                            val why = (poll as? TaskPoll.Failed)?.why
                            finishStreaming(why, reply.id)
                            // A recovered turn without an error counts as done and is read aloud
                            // like a streamed one.
                            lastTurnDone = why == null
                            finishActivity()
                            if (why == null) speakReplyIfEnabled(reply.id)
                        }
                    }
                } finally {
                    // Runs on every exit, including cancellation, but changes state only if the
                    // account is still the same.
                    if (authGeneration == generation) {
                        // follow-ups waiting on this turn now wait on its server task, or are held
                        for (i in 0 until queuedSends.size) {
                            val item = queuedSends[i]
                            // Follow-ups queued before this turn had a task id wait on its turn
                            // identity. Now they take its task id and conversation, or are held if
                            // the turn never got a task id. Example: a follow-up queued on the
                            // new-chat screen receives the conversation that the turn created.
                            if (item.waitingTurnIdentity == turnIdentity && item.afterTaskId == null) {
                                val taskId = turnTaskId
                                val itemConversation = item.conversationId ?: liveConversationId
                                queuedSends[i] = if (taskId != null && itemConversation != null) {
                                    item.copy(conversationId = itemConversation, afterTaskId = taskId, waitingTurnIdentity = null)
                                } else {
                                    item.copy(state = "held", waitingTurnIdentity = null)
                                }
                            }
                        }
                        // Cleared only if no newer turn has taken over the active slot.
                        if (activeTurnIdentity == turnIdentity) {
                            activeTurnIdentity = null; activeDraftIdentity = null
                            activeTurnConversation = null; activeTurnUser = null; activeTurnReply = null
                        }
                        // Saved once at each turn end, after the waiting items have been
                        // rewritten.
                        persistFollowups()
                    }
                    // An activity not finished by the success or failure paths is cancelled here.
                    if (!activityFinished) TaskActivityService.cancelTurn(activityToken)
                }
                // reflect the new server-side last message in the list preview
                refreshConversations()
                // Starting or waking the poller lets the next queued follow-up go out after this
                // turn.
                sendNextQueued()
            }
            return true
        }
        // another turn or follow-up is still in flight: queue this message behind it
        if (queued != null) {
            // A queued item resent while busy goes back to the front of the queue.
            queuedSends.add(0, queued)
            return true
        }
        // On the new-chat screen a follow-up is refused unless a turn is streaming that started
        // from this same draft, since there is no conversation to attach it to yet.
        if (conversationId == null && (!streaming || draftIdentity != activeDraftIdentity)) {
            loadError = "当前任务还在处理，请先选择已有会话再发送补充，或稍后新建会话"
        } else {
            // The follow-up waits on the running task, or when idle on the last pending
            // follow-up's task. With no task id yet, it waits on the running turn's identity and
            // is resolved when that turn ends. Example: a turn whose task id is still unknown
            // gives afterTaskId null and waitingTurnIdentity = activeTurnIdentity.
            val afterTaskId = if (!streaming) {
                queuedSends.lastOrNull { pendingFollowupStates.contains(it.state) }?.let { it.taskId ?: it.afterTaskId }
            } else {
                currentTaskId
            }
            val item = QueuedSend(
                raw, files, conversationId,
                afterTaskId = afterTaskId,
                waitingTurnIdentity = if (afterTaskId == null) activeTurnIdentity else null
            )
            queuedSends.add(item)
            // The item is kept only if the journal was saved. Otherwise it is removed again, and
            // the pending attachments stay in the composer.
            if (persistFollowups()) {
                if (hasNewMessage) takeReadyAttachments()
                startFollowupPolling()
                return true
            }
            queuedSends.remove(item)
            loadError = "补充消息暂未保存，请保留内容并重试"
        }
        return false
    }

    // Chat messages and the conversation list are updated in place, the agent name and
    // counters are exposed as state, and replies are read aloud and their voice notes attached.
    internal fun patchTurn(userId: String, replyId: String, change: (ChatMsg) -> ChatMsg) {
        // Applies the same change to the active-turn copies and to both list rows, each only where
        // its id matches.
        activeTurnUser?.takeIf { it.id == userId }?.let { activeTurnUser = change(it) }
        activeTurnReply?.takeIf { it.id == replyId }?.let { activeTurnReply = change(it) }
        listOf(userId, replyId).forEach { cid ->
            val i = messages.indexOfFirst { it.id == cid }
            if (i >= 0) messages[i] = change(messages[i])
        }
    }

    /**
     * Updates the list at once and passes a copy of the previous list to applyConversationPinned.
     */
    fun setConversationPinned(id: String, pinned: Boolean) {
        val previous = conversations.toList()
        conversations.indexOfFirst { it.id == id }
            .takeIf { it >= 0 }
            ?.let { conversations[it] = conversations[it].copy(pinned = pinned) }
        viewModelScope.launch { applyConversationPinned(id, pinned, this@AppStore, previous) }
    }

    fun removeConversation(id: String, status: String) {
        viewModelScope.launch { saveRemoval(id, status) }
    }

    /**
     * Blank titles are ignored. The trimmed title is applied locally before the server call, and
     * the previous list is passed along.
     */
    fun renameConversation(id: String, title: String) {
        val next = title.trim()
        if (next.isEmpty()) return
        val previous = conversations.toList()
        conversations.indexOfFirst { it.id == id }
            .takeIf { it >= 0 }
            ?.let { conversations[it] = conversations[it].copy(title = next) }
        viewModelScope.launch { renameConversation(id, next, previous) }
    }
    /**
     * An auto title replaces the title only if it still equals the one the turn started with, so a
     * rename made during the turn wins. An unknown conversation triggers a list refresh instead.
     */
    internal fun applyAutoTitle(id: String, title: String, titleAtTurnStart: String) {
        val index = conversations.indexOfFirst { it.id == id }
        if (index < 0) return refreshConversations()
        if (conversations[index].title != titleAtTurnStart) return
        conversations[index] = conversations[index].copy(title = title)
    }

    /**
     * Example: a named agent called 小金, with two characters, gives 小金产物; a four-character name or
     * an unnamed agent gives 产物.
     */
    val outputsTitle: String
        get() = if (agentNamed && agentName.length <= 3) "${agentName}产物" else "产物"
    val currentConversation: Api.Conversation?
        get() = conversations.firstOrNull { it.id == conversationId }
    /** The open conversation's title, else the start of the first user message, else 新对话. */
    val currentThreadTitle: String
        get() = currentConversation?.title?.takeIf { it.isNotEmpty() && it != "未命名会话" }
            ?: messages.firstOrNull { it.role == "user" && it.text.isNotEmpty() }?.text?.take(18)
            ?: "新对话"
    /** This thread as plain text: one "speaker:" paragraph per non-empty message. */
    val transcriptText: String
        get() = messages.filter { it.text.isNotEmpty() }
            .joinToString("\n\n") { (if (it.role == "user") "我:" else "$agentName:") + it.text }
    /**
     * A failed lookup keeps the current name.
     */
    fun refreshIdentity() {
        if (!Api.isLoggedIn()) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { loadIdentity() }.getOrNull()?.let { applyIdentity(it) }
        }
    }
    /**
     * Throttled to one launch per 30 s. The timestamp is set before the request, so after a failed
     * request the next one still waits out the interval.
     */
    fun refreshDrawerCounts() {
        if (!Api.isLoggedIn()) return
        val now = System.currentTimeMillis()
        if (now - drawerCountsAt < 30_000) return
        drawerCountsAt = now
        val generation = authGeneration
        viewModelScope.launch { refreshDrawerCounts(this@AppStore, generation) }
    }

    /** Starts polling for this conversation's followups. */
    private fun sendNextQueued() = startFollowupPolling()

    // ── 回复朗读 ──
    /** Reads a finished assistant reply aloud when voice replies are on and no call,
     *  capture or dictation is using the audio. */
    private fun speakReplyIfEnabled(replyId: String) {
        if (!voiceReplyEnabled) return
        // Does nothing if the reply is no longer in the list.
        if (messages.none { it.id == replyId && it.role == "assistant" }) return
        if (!VoicePlayer.callOpen && !MusicPlaybackService.captureActive && !VoicePlayer.dictating) speakMessage(replyId)
    }

    /**
     * Tapping a reply whose audio is streaming or playing stops it. Otherwise the reply's own
     * voice files are reused if they match the current text and still exist, then notes from
     * ReplyVoiceCache are tried, and only when nothing plays is the text synthesized.
     */
    fun speakMessage(id: String) {
        val msg = messages.firstOrNull { it.id == id && it.role == "assistant" } ?: return
        val text = replyPlainText(msg).takeIf { it.isNotBlank() } ?: return
        if (msg.streaming) return
        if (VoicePlayer.streamingKey == id || VoicePlayer.playingOwner == id) return VoicePlayer.stop()
        // Voices are keyed by the reply's visible text, so audio made for older text is not
        // reused.
        val key = ReplyVoice.cacheKey(text)
        // Voices made for other text, or whose files are gone, are dropped first.
        if (msg.allVoices.isNotEmpty()) {
            if (msg.voiceKey != key) clearVoices(id)
            else if (msg.allVoices.any { !File(it.path).exists() }) clearVoices(id)
        }
        // Read again because clearVoices may have replaced the row.
        val current = messages.firstOrNull { it.id == id } ?: return
        val notes = current.allVoices.takeIf { it.isNotEmpty() } ?: ReplyVoiceCache.notes(key)?.also { attachVoices(id, it, key) }.orEmpty()
        // The callback given to VoicePlayer.play drops this cache entry and the message's voices.
        val played = notes.isNotEmpty() && VoicePlayer.play(notes.first(), notes.drop(1), id) { ReplyVoiceCache.invalidate(key); clearVoices(id) }
        if (played) return
        // Nothing playable: synthesize the reply now.
        val conversation = conversationId
        VoicePlayer.speak(text, id) { nextDock, lines, line ->
            // Attach the parts only while the same conversation is open and the message's text is unchanged.
            val target = messages.indexOfFirst { it.id == nextDock }
            if (lines.isNotEmpty() && conversationId == conversation && target >= 0 && messages[target].text == msg.text) attachVoices(nextDock, lines, line)
        }
    }

    /**
     * The first note goes into voice and the rest into moreVoices. The cache key is stored as
     * well, so speakMessage can later detect a text change.
     */
    private fun attachVoices(id: String, voices: List<VoiceNote>, key: String) {
        val index = messages.indexOfFirst { it.id == id }
        if (index >= 0 && voices.isNotEmpty()) messages[index] = messages[index].copy(voice = voices.first(), moreVoices = voices.drop(1), voiceKey = key)
    }
    /** Drops this message's voices, stopping playback if they are playing. */
    private fun clearVoices(id: String) {
        val index = messages.indexOfFirst { it.id == id }
        if (index < 0) return
        if (VoicePlayer.playingOwner == id) VoicePlayer.stop()
        messages[index] = messages[index].copy(voice = null, moreVoices = emptyList(), voiceKey = null)
    }

    /**
     * Fresh message rows inherit voice metadata from the previous list by
     * matching assistant text, pairing from the newest end. When the ids
     * differ, the voice player is rekeyed to the new id.
     */
    private fun carryOverVoiceState(previous: List<ChatMsg>) {
        // Example: two old "OK" replies, a1 and a2, and three new "OK" rows, b1, b2 and b3.
        // Pairing from the end gives a2→b3 and a1→b2, and b1 gets nothing.
        if (previous.isEmpty()) return
        val previousByText = previous
            .filter { it.role == "assistant" && !it.streaming }
            .groupBy { it.text }
        val currentByText = messages.indices
            .filter { messages[it].role == "assistant" }
            .groupBy { messages[it].text }
        for ((text, currentIndexes) in currentByText) {
            val matches = previousByText[text] ?: continue
            for ((oldMessage, index) in matches.asReversed().zip(currentIndexes.asReversed())) {
                val current = messages[index]
                val retargetedVoiceKey = oldMessage.id != current.id
                if (retargetedVoiceKey) {
                    // Rekeying happens even when no voice is copied, so playback owned by the old
                    // row follows the new one.
                    VoicePlayer.rekey(oldMessage.id, current.id)
                }
                // Voices already on the new row are kept.
                if (oldMessage.allVoices.isNotEmpty() && current.allVoices.isEmpty()) {
                    messages[index] = current.copy(
                        voice = oldMessage.voice,
                        moreVoices = oldMessage.moreVoices,
                        voiceKey = oldMessage.voiceKey,
                    )
                }
            }
        }
    }

    /**
     * Stops playback or synthesis whose owning row is no longer in the list.
     */
    private fun stopVoiceIfOrphaned() {
        VoicePlayer.streamingKey?.let { owner ->
            if (messages.none { it.id == owner }) VoicePlayer.stop()
        }
        VoicePlayer.playingOwner?.let { owner ->
            if (messages.none { it.id == owner }) VoicePlayer.stop()
        }
    }

    // Stop voice when the view model is cleared, not on backgrounding.
    override fun onCleared() {
        VoicePlayer.stop()
        super.onCleared()
    }

    /** Streaming reply update. reset=true is a full replacement that also
     *  clears the live tool marks. */
    internal fun replaceStreaming(replyId: String, full: String, reset: Boolean = false) {
        // Example: with "Hel" shown, the new text "Hello" keeps the marks and "Hi" clears them.
        // The reveal can also ask for a clear by returning true from update.
        activeTurnReply?.takeIf { it.id == replyId }?.let {
            activeTurnReply = it.copy(text = full, streaming = true)
        }
        // Marks no longer fit when the new text does not extend the shown text.
        val prior = messages.firstOrNull { it.id == replyId && it.role == "assistant" }
        val prefixBroken = prior != null && !full.startsWith(prior.text)
        if (prefixBroken) liveToolMarks.clear()
        if (reset) liveToolMarks.clear()
        val i = messages.indexOfFirst { it.id == replyId && it.role == "assistant" }
        if (i >= 0) messages[i] = messages[i].copy(text = full, streaming = true)
        if (reveal.update(replyId, full, reset)) liveToolMarks.clear()
    }

    /**
     * Unlike replaceStreaming, this leaves the streaming flag as it is; finishStreaming clears it.
     */
    internal fun applyStreamFinal(replyId: String, s: String) {
        activeTurnReply?.takeIf { it.id == replyId }?.let {
            activeTurnReply = it.copy(text = s)
        }
        // The final text is applied in full; marks are cleared when it does
        // not extend the shown text.
        val prior = messages.firstOrNull { it.id == replyId && it.role == "assistant" }
        val prefixBroken = prior != null && !s.startsWith(prior.text)
        if (prefixBroken) liveToolMarks.clear()
        val i = messages.indexOfFirst { it.id == replyId && it.role == "assistant" }
        if (i >= 0) messages[i] = messages[i].copy(text = s)
        reveal.finish(replyId, s)
    }

    /** Attaches reply option suggestions to the reply; an empty list is ignored. */
    internal fun applyReplyOptions(replyId: String, options: List<String>) {
        if (options.isEmpty()) return
        activeTurnReply?.takeIf { it.id == replyId }?.let {
            activeTurnReply = it.copy(replyOptions = options)
        }
        val i = messages.indexOfFirst { it.id == replyId && it.role == "assistant" }
        if (i >= 0) messages[i] = messages[i].copy(replyOptions = options)
    }

    /**
     * Empty cards are ignored, and a live page in the cards is handed to LivePageCenter.remember.
     */
    internal fun applyCards(replyId: String, cards: TurnCards) {
        if (cards.isEmpty) return
        activeTurnReply?.takeIf { it.id == replyId }?.let {
            activeTurnReply = it.copy(cards = cards)
        }
        val i = messages.indexOfFirst { it.id == replyId && it.role == "assistant" }
        if (i >= 0) messages[i] = messages[i].copy(cards = cards)
        LivePageCenter.remember(cards.livePage)
    }

    /**
     * The steered follow-up is marked consumed, and the queue is saved only when that changed
     * something. A steer mark is then anchored at the current length of the streaming reply.
     */
    internal fun noteSteer(replyId: String, followupId: String, clientId: String?) {
        if (FollowupSafety.markSteerConsumed(queuedSends, followupId, clientId)) {
            persistFollowups()
        }
        val msg = messages.firstOrNull { it.id == replyId && it.role == "assistant" && it.streaming }
            ?: return
        LiveMarkFeed.steer(liveToolMarks, msg.text.length) {
            reveal.noteMark(replyId, it)
        }
    }

    /**
     * App went to background. Voice is not stopped; only the reply reveal
     * is snapped.
     */
    fun onAppBackground() {
        reveal.snap()
    }

    // ── Polling ────────────────────────────────────────────────────────────

    /**
     * One poll of a task:
     *  • apply the delivery receipt and the process snapshot, if present;
     *  • "succeeded" → final text, usage, reply options and cards;
     *  • "failed" → failure, or stopped when the task was stopped;
     *  • "canceled"/"cancelled" → stopped with the landed content;
     *  • "blocked" → quota failure;
     *  • anything else → keep waiting.
     */
    private suspend fun pollTaskOnce(taskId: String, replyId: String, userId: String): TaskPoll {
        // A failed status request counts as Pending, so the recovery loop keeps waiting until its
        // deadline.
        val body = pollTaskStatus(taskId).getOrNull()
            ?: return TaskPoll.Pending

        // A receipt is stored only on the reply row of this task.
        body.deliveryReceipt?.let { receipt ->
            messages.indexOfFirst { it.id == replyId && it.taskId == taskId }.takeIf { it >= 0 }?.let { idx ->
                messages[idx] = messages[idx].copy(deliveryReceipt = receipt)
            }
        }

        // A newer process revision already shown is kept.
        body.process?.let { process ->
            activeTurnReply?.takeIf { it.id == replyId }?.let { turn ->
                if ((turn.process?.revision ?: -1) <= process.revision) {
                    // Example: with revision 5 shown, a polled revision 4 is ignored and 5 or 6
                    // replaces it; no process shown counts as -1.
                    activeTurnReply = turn.copy(process = process)
                }
            }
            messages.indexOfFirst { it.id == replyId }.takeIf { it >= 0 }?.let { idx ->
                val currentProcess = messages[idx].process
                if ((currentProcess?.revision ?: -1) <= process.revision) {
                    messages[idx] = messages[idx].copy(process = process)
                }
            }
        }

        // Tool steps are reconciled once the task has succeeded or failed.
        if (body.status == "succeeded" || body.status == "failed") {
            reconcileToolSteps(body.toolCalls)
        }

        when (body.status) {
            "failed", "canceled", "cancelled" -> {
                // The content is passed through Api.stripStoppedSuffix, and a blank result counts
                // as none.
                val content = body.content?.let(Api::stripStoppedSuffix)?.takeIf { it.isNotBlank() }
                // A cancellation or a stopped failure returns the landed content.
                val userStopped = body.status == "canceled" || body.status == "cancelled" || body.stopped
                // A failed task that the server also reports as stopped is shown as stopped, not
                // as failed.
                if (!userStopped) return TaskPoll.Failed("任务执行失败")
                return TaskPoll.Stopped(content)
            }
            "blocked" -> {
                // 只给通用提示。
                return TaskPoll.Failed("任务被拦下:当前额度已用尽")
            }
            "succeeded" -> Unit // fall through to landing below
            else -> return TaskPoll.Pending
        }

        // Prefer the content in the poll body; otherwise look it up in the
        // conversation's messages.
        val liveBody = body.content?.takeIf { it.isNotBlank() }
        // pollTaskContent is asked only when the body has no text. If neither source has any text,
        // the reply keeps what it had.
        val content = liveBody ?: pollTaskContent(taskId)
        if (content != null) applyFinalText(replyId, content)
        body.usage?.let { usage ->
            patchTurn(userId, replyId) { it.copy(usage = usage) }
        }
        applyReplyOptions(replyId, body.replyOptions)
        applyCards(replyId, body.cards)
        return TaskPoll.Done
    }

    /** Content of the newest assistant message for [taskId] in the latest
     *  page of the active conversation, or null when missing or blank. */
    internal fun latestAssistantFromServer(taskId: String): String? {
        // Looks only at the newest 20 messages of the active turn's conversation and takes the
        // last assistant row of this task.
        val conversationId = activeTurnConversation ?: return null
        val latest = Api.messagesPage(conversationId, limit = 20)
            .items
            .lastOrNull { it.role == "assistant" && it.taskId == taskId }
            ?.content
            ?.takeIf { it.isNotBlank() }
            ?: return null
        return latest
    }

    /**
     * 把最终文本写回指定回复。去掉空白后内容相同就不替换气泡，
     * 避免只差空白时整条重绘；无论是否替换都结束逐字展示。
     */
    private fun applyFinalText(replyId: String, text: String) {
        activeTurnReply?.takeIf { it.id == replyId }?.let { activeTurnReply = it.copy(text = text) }
        val idx = messages.indexOfFirst { it.id == replyId }
        if (idx < 0) return
        // Example: "a b\n" and "ab" squash to the same text, so the bubble is left as it is; the
        // reveal ends either way.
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
        // recovering stays true for the whole loop, which is how onAppForeground and
        // onTaskCompleted know to wake it.
        recovering = true
        try {
            // 先清掉积压的唤醒信号
            while (recoverWake.tryReceive().isSuccess) {
            }
            // The default 900 000 ms gives 15 minutes from the first poll. Each Pending result is
            // followed by up to 5 s of waiting, so with quick polls and no wakes that is about 180
            // rounds.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                if (System.currentTimeMillis() >= deadline) {
                    return TaskPoll.Failed("连接断了之后没等到结果;稍后重新打开这个会话就能看到它做完的内容")
                }
                if (authGeneration != accountGeneration) {
                    return TaskPoll.Failed("登录账号已变更")
                }
                val poll = pollTaskOnce(taskId, replyId, userId)
                if (poll != TaskPoll.Pending) return poll
                // A timeout returns null and simply starts the next round.
                withTimeoutOrNull(5000L) { recoverWake.receive() }
            }
        } finally {
            // Reset on every exit: a result, the deadline, an account change or cancellation.
            recovering = false
        }
    }

    /**
     * 用服务端记录的 tool calls 校正本地 toolSteps：能对上的补上耗时，
     * 本地没见过的补进来，再按 startedAt 重排。
     */
    private fun reconcileToolSteps(calls: List<Api.TaskToolCall>) {
        // Example: local steps [search, search, open] and server calls [search 800 ms, fetch 300
        // ms]. The first search gets 800 ms, a fetch step is added and the list is re-sorted by
        // start time, while the second search and open stay as they were.
        if (calls.isEmpty()) return
        // 按 name 取第一个尚未认领的 step——服务端只给 tool 的 name + duration，
        // 没有本地 id 可供精确匹配。
        val claimed = HashSet<Int>()
        val adds = ArrayList<ToolStep>()
        for (call in calls) {
            val matchIdx = toolSteps.indices.firstOrNull { idx ->
                idx !in claimed && toolSteps[idx].name == call.tool
            }
            if (matchIdx != null) {
                claimed.add(matchIdx)
                val dur = call.durationMs
                if (dur != null) {
                    // settled is reset because the duration now comes from the server rather than
                    // from settleToolSteps.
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
        // The mark goes to the newest streaming assistant row, whichever turn it belongs to.
        val bubble = messages.lastOrNull { it.role == "assistant" && it.streaming }
        if (bubble != null) {
            // 把标记按当前文本长度锚到这条气泡上
            LiveMarkFeed.tool(
                liveToolMarks, name, phase, bubble.text.length,
            ) { i -> reveal.noteMark(bubble.id, i) }
        }
        // "result" and "end" both close a step, and any other phase opens a new one.
        if (phase == "result" || phase == "end") {
            toolHint = null
            // 按 name 从尾往前找最后一个还没结束的 step
            val idx = toolSteps.indexOfLast { it.name == name && !it.done }
            // Example: a step started 1.2 s ago with no server duration gets durationMs 1200.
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
        // Example: an open step started 4 s before now gets durationMs 4000 and settled = true; a
        // step dated in the future gets 0.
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
        // Example: steps spanning 0–1000 ms and 500–2500 ms give 2500, not 3000. An unfinished
        // step without a duration counts only its start.
        val start = toolSteps.minOfOrNull { it.startedAt } ?: return 0
        val end = toolSteps.maxOfOrNull { it.startedAt + (it.durationMs ?: 0) } ?: start
        return (end - start).coerceAtLeast(0).toInt()
    }

    /**
     * 结束一轮流式：复位流式状态、冻结 tool steps，并把目标气泡标成完成；
     * 有 error 时把它追加到气泡文本后。没给 replyId 就取最后一条流式中的 assistant 气泡。
     */
    private fun finishStreaming(error: String?, replyId: String? = null) {
        // Shared end path for success and failure; finishStopped is the stopped counterpart.
        streaming = false
        recovering = false
        stopping = false
        pendingStop = false
        currentTaskId = null
        settleToolSteps()
        toolHint = null
        // A clean end with a known reply lets the reveal finish playing out; an error, or no reply
        // id, ends it at once.
        if (error == null && replyId != null) {
            reveal.finish(replyId, null)
        } else {
            reveal.end()
        }

        val targetIndex = if (replyId != null) {
            messages.indexOfFirst { it.id == replyId }
        } else {
            // Without a reply id, the last streaming assistant row is the one ended.
            messages.indexOfLast { it.role == "assistant" && it.streaming }
        }

        if (targetIndex >= 0) {
            val m = messages[targetIndex]
            // 错误本身已以 ⚠️ 开头时不再叠加前缀
            val prefix = if (error?.trimStart()?.startsWith("⚠️") == true) "" else "⚠️ "
            messages[targetIndex] = if (error != null) {
                // Example: text "Partial" and error "timeout" give "Partial\n\n⚠️ timeout", while
                // empty text gives just "⚠️ timeout".
                m.copy(text = m.text + (if (m.text.isEmpty()) "" else "\n\n") + prefix + error, streaming = false)
            } else {
                m.copy(streaming = false)
            }
        }
    }

    /**
     * Synchronously stops recording, voice, task activity and music, resets consent, queue cards,
     * live pages and the in-memory follow-up queue, and bumps authGeneration; the remaining
     * cleanup runs afterwards in logoutAndReset.
     */
    fun logout() {
        // Captured before any local state is cleared, so logoutAndReset still gets the session of the
        // account being signed out.
        val followupSession = Api.captureFollowupSession()
        // The pending recording it returns is passed on to logoutAndReset.
        val pendingRecording = LiveRecorder.abandonForLogout(tryFinish = true)
        VoicePlayer.stop()
        TaskActivityService.cancel()
        TaskActivityService.clearDone()
        MusicCompletionJob.cancel()
        MusicPlaybackService.stop()
        aiConsentVersion = null
        consentChecking = true; consentSubmitting = false; consentError = null; consentGrantError = null; consentNeedsUpdate = false
        // Bumping the generation lets late results from the previous account be discarded.
        val generation = ++authGeneration
        // Cleared first, so followupOwner becomes null and persistFollowups saves nothing under
        // the old account from here on.
        followupAccountId = null
        followupWatchedConversations.clear()
        followupCancellationIds.clear()
        ActionCardCenter.reset(); LivePageCenter.reset(); resetQueueCards()
        followupJournalBroken = false
        activeTurnConversation = null; activeTurnUser = null; activeTurnReply = null; reveal.end()
        // The poller is cancelled and the in-memory queue cleared; this method does not touch the
        // journal saved under the old owner.
        followupPoll?.cancel(); followupPoll = null; queuedSends.clear()
        // Bumping historyGeneration makes any page load still running drop its result.
        historyGeneration++; earlierCursor = null
        viewModelScope.launch {
            // Runs after the synchronous reset. The generation captured here lets logoutAndReset tell
            // whether another sign-in or logout has happened since.
            logoutAndReset(generation, this@AppStore, pendingRecording, followupSession)
        }
    }

    /**
     * boundAt identifies the binding for dismissal, and noticeUntilMs is the parsed end of the
     * display window.
     */
    data class WeChatBindingNotice(
        val boundAt: String,
        val noticeUntilMs: Long
    )

    /**
     * One follow-up in the local queue. id is local and stable, and serverId is set once the
     * server knows the draft. state is a plain string; this class uses values such as draft, held,
     * retained, retained_unknown, retained_edit_backup, restore_composer, failed and
     * acknowledged_failed. afterTaskId or waitingTurnIdentity names what it waits for.
     */
    data class QueuedSend(
        val text: String,
        val files: List<Api.UploadedFile>,
        val conversationId: String?,
        val id: String = UUID.randomUUID().toString(),
        val afterTaskId: String? = null,
        val serverId: String? = null,
        val state: String = "draft",
        val taskId: String? = null,
        val process: Api.ProcessSnapshot? = null,
        val waitingTurnIdentity: String? = null,
        val supplementMode: String? = null,
        val supplementLabel: String? = null,
        val queueRank: Int? = null,
        val steerReturned: Boolean = false,
        val updatedAt: String? = null
    )

    /**
     * Outcome of one task poll; only Pending keeps recoverTurn looping.
     */
    private sealed interface TaskPoll {
        data object Pending : TaskPoll
        data class Stopped(val partial: String?) : TaskPoll
        data class Failed(val why: String) : TaskPoll
        data object Done : TaskPoll
    }
}
