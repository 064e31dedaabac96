package vip.goldclaw.clawdesk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.net.Api

class AppStore : ViewModel() {
    // authGeneration 用来作废过期的在途异步回调，避免旧响应写进新状态。
    private var authGeneration = 0
    private var followupPoll: Job? = null
    // 排队的追加要求。
    private val queuedSends = mutableStateListOf<QueuedSend>()
    // 轮询已在运行时用它唤醒轮询。
    internal val followupWake = Channel<Unit>(Channel.CONFLATED)
    // 正在进行撤回/取回/核对的队列项 id。
    private val followupCancellationIds = mutableStateListOf<String>()
    // 需要继续轮询的会话。
    internal val followupWatchedConversations = mutableSetOf<String>()
    // 已尝试过整页重载的会话。
    private val livePageReloadTried = HashSet<String>()
    // 服务端队列卡片的状态：开关、会话级队列缓存、忙碌状态、编辑状态。
    var queueCardMode by mutableStateOf(false); private set
    internal val followupQueues = mutableStateMapOf<String, Api.FollowupQueue>()
    var queueSynced by mutableStateOf(true); internal set
    val queueCardBusy = mutableStateMapOf<String, QueueCards.Busy>()
    private val queueDeleteFailed = mutableStateMapOf<String, Boolean>()
    var queueEditingKey by mutableStateOf<String?>(null); private set
    var queueEditText by mutableStateOf("")
    var queueEditBase by mutableStateOf<QueueCards.EditBase?>(null); internal set
    var queueNotice by mutableStateOf<String?>(null)
    var composerMergeRequest by mutableStateOf<String?>(null); private set

    fun cancelQueuedSend(id: String, onFailed: ((Throwable) -> Boolean)?) {
        val i0 = queuedSends.indexOfFirst { it.id == id }; if (i0 < 0) return
        val head = queuedSends[i0]
        // 已交给服务器处理中的动作不可重复提交；结果未知要用户先核对，阻止重复发送。
        if (id in followupCancellationIds) return
        if (head.state == "retained_unknown") {
            setLoadError("保存结果尚未确认，请先核对；不要重复发送。")
            return
        }
        if (head.state == "retained_edit_backup") {
            setLoadError("正在取回编辑，请先确认服务器撤回结果。")
            return
        }
        if (head.state == "cancelled_pending_cleanup" || head.state == "completed_pending_cleanup") {
            removeQueuedAfterSaving(id, head.state, "本地清理未保存，请重试")
            return
        }
        if (head.state == "failed") {
            val index = queuedSends.indexOfFirst { it.id == id }
            // The index is looked up again but matches i0, since nothing changed the list in
            // between.
            queuedSends[index] = head.copy(state = "acknowledged_failed")
            if (!persistFollowups()) {
                // Put the original item back if the acknowledgement cannot be saved, so memory and
                // storage agree.
                queuedSends[index] = head
                setLoadError("状态无法保存，请稍后重试")
            }
            return
        }
        if (head.serverId == null) {
            // 还没有服务器编号时，只有本地草稿、被拒或暂停的项可以直接撤回。
            if (head.state !in listOf("draft", "rejected", "held")) {
                setLoadError("正在确认是否已排队，请联网后再撤回")
                return
            }
            removeQueuedAfterSaving(id, "held", "撤回未能保存，消息已暂停发送，请重试")
            return
        }
        val owner = followupOwner
        if (owner == null) { setLoadError("请先登录原账号后撤回。"); return }
        val session = Api.captureFollowupSession() ?: run {
            setLoadError("登录状态已失效，请重新登录后撤回。"); return
        }
        // Captured before launching so the job carries the login generation current when the
        // request was made, not when the coroutine starts.
        val generation = authGeneration
        // Added before launch, so a second tap on the same item stops at the
        // followupCancellationIds check above instead of sending a second withdrawal.
        followupCancellationIds.add(id)
        viewModelScope.launch { cancelQueuedSendJob(generation, owner, id, head, session, onFailed) }
    }

    fun editRetainedFollowup(id: String) {
        val i = queuedSends.indexOfFirst { it.id == id && it.state in listOf("retained", "retained_edit_backup") }
        if (i < 0 || id in followupCancellationIds) return
        val head = queuedSends[i]
        val serverId = head.serverId ?: return
        // 服务器明确撤回前只登记取回意图；不能在结果未知前隐藏唯一保留副本。
        val intent = if (head.state == "retained_edit_backup") head else head.copy(state = "retained_edit_backup")
        // The local backup must be saved before any server withdrawal starts; if saving fails,
        // nothing is sent and the server copy stays.
        if (head.state != "retained_edit_backup" && !FollowupSafety.replaceAfterSave(
                queuedSends, i, intent) { persistFollowups(it) }) {
            setLoadError("本地备份未保存，服务器消息仍在，请重试。")
            return
        }
        // If login checks fail here, the item stays in retained_edit_backup, which
        // editRetainedFollowup accepts again for a retry.
        val owner = followupOwner
        if (owner == null) { setLoadError("请先登录原账号后取回。"); return }
        val session = Api.captureFollowupSession() ?: run {
            setLoadError("登录状态已失效，请重新登录后取回。"); return
        }
        val generation = authGeneration
        followupCancellationIds.add(id)
        viewModelScope.launch { editRetainedFollowupJob(generation, owner, id, serverId, session) }
    }

    fun verifyUnknownFollowup(id: String) {
        val head = queuedSends.firstOrNull { it.id == id && it.state == "retained_unknown" } ?: return
        val serverId = head.serverId
        val conversation = head.conversationId
        if (serverId.isNullOrBlank() || conversation.isNullOrBlank()) {
            setLoadError("缺少草稿编号或原会话，内容已保留；请联系客服核对，勿重复发送。")
            return
        }
        val owner = followupOwner
        if (owner == null) { setLoadError("请先登录原账号后核对。"); return }
        val session = Api.captureFollowupSession() ?: run {
            setLoadError("登录状态已失效，请重新登录后核对。"); return
        }
        val generation = authGeneration
        if (!FollowupSafety.tryStartOnce(followupCancellationIds, id)) return
        viewModelScope.launch {
            verifyUnknownFollowupJob(generation, owner, id, serverId, conversation, head, session)
        }
    }

    // 取回回执必须完整匹配原目标与内容。
    internal fun completeRetainedEdit(id: String, receipt: Api.Followup) {
        val i = queuedSends.indexOfFirst { it.id == id && it.state == "retained_edit_backup" }
        if (i < 0) return
        val head = queuedSends[i]
        val serverId = head.serverId
        // Without a server id, or with any field differing from the receipt, the backup is kept
        // unchanged.
        val completed = serverId != null &&
            FollowupSafety.matchingRetainedCancellation(
                serverId, head.id, head.conversationId, head.afterTaskId, head.text,
                head.files.map { it.id }, receipt.id, receipt.clientId, receipt.conversationId,
                receipt.afterTaskId, receipt.message, receipt.fileIds, receipt.state)
        if (completed) {
            if (!FollowupSafety.replaceAfterSave(
                    queuedSends, i, head.copy(serverId = null, state = "restore_composer")) { persistFollowups(it) }) {
                setLoadError("服务器已撤回，但本地备份状态未保存，请重试。")
            }
            return
        }
        setLoadError("撤回回执与原内容不一致，本地备份已保留。")
    }

    // ===== 附带消息最终保护 =====
    // 内容恢复到输入框；保存失败时停在当前会话，不把它静默废弃。
    private fun preserveRejectedComposer(conv: String?, text: String, files: List<Api.UploadedFile>) {
        val held = QueuedSend(text, files, conv, state = "restore_composer")
        queuedSends.add(held)
        // A thrown exception from persisting counts the same as a failed save.
        if (!runCatching { persistFollowups() }.getOrDefault(false)) {
            val index = queuedSends.indexOfFirst { it.id == held.id }
            // Downgraded to held so an unsaved item is not offered back to the composer.
            if (index >= 0) queuedSends[index] = held.copy(state = "held")
            setLoadError("服务端尚有消息排队；原内容未能保存，已暂停显示在当前会话，请勿关闭应用。")
            return
        }
        setLoadError("服务端尚有消息排队；当前内容未发送，已保留供编辑。")
    }
    private fun preserveUnknownFollowup(conv: String?, draftId: String?, text: String, files: List<Api.UploadedFile>) {
        val unknown = QueuedSend(text, files, conv, serverId = draftId, state = "retained_unknown")
        queuedSends.add(unknown)
        val persisted = runCatching { persistFollowups() }.getOrDefault(false)
        if (!persisted) setLoadError("保存结果未知，本地备份未保存；请勿关闭应用或重复发送。")
        else setLoadError("保存结果未知，原内容已在本机保留；请手动核对，勿重复发送。")
        // A null conversation is not watched, but polling is still started.
        if (conv != null) followupWatchedConversations.add(conv)
        startFollowupPolling()
    }

    fun takeRejectedComposer(id: String): QueuedSend? {
        // Only restore into the conversation the draft came from.
        val index = queuedSends.indexOfFirst {
            it.id == id && it.state == "restore_composer" &&
                FollowupSafety.sameRecoveryConversation(it.conversationId, conversationId)
        }
        if (index < 0) return null
        val held = queuedSends[index]
        // The item is handed back only after its removal is saved; otherwise null is returned and
        // it stays in the list.
        if (!removeQueuedAfterSaving(id, "held", "原内容暂无法恢复到输入框，已保留在当前会话。")) return null
        return held
    }
    // 轮询已在运行时只唤醒它，否则为当前账号启动新的轮询。
    internal fun startFollowupPolling() {
        val existing = followupPoll
        // The channel is conflated, so trySend never suspends and repeated wakes before the poller
        // reads collapse into one.
        if (existing?.isActive == true) { followupWake.trySend(Unit); return }
        // No polling without a signed-in owner.
        if (followupOwner == null) return
        val generation = authGeneration
        followupPoll = viewModelScope.launch { startFollowupPollingJob(generation) }
    }

    internal fun noteFollowupQueue(convKey: String, queue: Api.FollowupQueue?) {
        // A null queue drops the cached entry for that conversation.
        queue?.let { followupQueues[convKey] = it } ?: followupQueues.remove(convKey)
        // Card mode follows only the conversation on screen; other conversations just update the
        // cache.
        if (convKey == conversationId) queueCardMode = QueueCards.cardMode(queue?.version)
    }

    private fun resetQueueCards() {
        queueCardMode = false
        followupQueues.clear()
        // Resets to true, the same as the initial value.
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
        // Items whose state has no card row are hidden.
        val state = QueueCards.rowState(q.state, q.serverId) ?: return null
        return QueueCards.Row(q.id, q.serverId, q.text, q.files.size, state, q.queueRank, q.steerReturned, q.updatedAt)
    }

}
