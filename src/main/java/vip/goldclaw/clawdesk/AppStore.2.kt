package vip.goldclaw.clawdesk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import vip.goldclaw.clawdesk.net.Api

class AppStore : ViewModel() {
    val messages = mutableStateListOf<ChatMsg>()
    private var historyGeneration = 0

    // Wakes the recovery loop when the task it waits on has finished.
    @JvmField
    internal val recoverWake = Channel<Unit>(Channel.CONFLATED)

    // ---------- async ----------
    fun onTaskCompleted(id: String) {
        if (phase != Phase.App || !Api.isLoggedIn) return
        // The channel is conflated, so several completions wake the recovery loop only once and
        // trySend never suspends.
        if (conversationId == id && recovering) recoverWake.trySend(Unit)
        viewModelScope.launch {
            if (conversationId == id) refreshConversationIfIdle()
            refreshConversations()
        }
    }
    private suspend fun refreshConversationIfIdle() {
        val id = conversationId ?: return
        // Streaming, recovery and history loading each change the message list themselves, so an
        // idle refresh must not race them.
        if (streaming || recovering || loadingHistory) return
        // Snapshot the generation so a history reload during the fetch can be detected afterwards.
        val generationAtStart = historyGeneration
        val page = withContext(Dispatchers.IO) {
            runCatching { Api.messages(id) }.getOrNull()
        } ?: return
        // The fetch suspended, so recheck before merging. A switched conversation, a started
        // stream or a bumped history generation means this page is stale and would overwrite newer
        // state.
        if (conversationId != id || streaming || historyGeneration != generationAtStart) return
        for (server in historyMessages(page.items)) {
            val currentServerIndex = server.serverId
                ?.let { sid -> messages.indexOfFirst { it.serverId == sid } }
                ?: -1
            // A turn already known by server id gains only missing usage and reply options, but
            // its cards always follow the server.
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
            // Adopting the echo gives it a server id, so later refreshes match it by id instead of
            // by text.
            if (existingIndex >= 0) {
                val current = messages[existingIndex]
                messages[existingIndex] = current.copy(
                    serverId = server.serverId,
                    // Keep local usage and reply options; fall back to the server's.
                    usage = current.usage ?: server.usage,
                    replyOptions = current.replyOptions.ifEmpty { server.replyOptions },
                    cards = server.cards.ifEmpty { current.cards },
                )
            } else {
                // An unmatched server turn is appended at the end, and the list is not re-sorted.
                messages.add(server)
            }
        }
    }

    var wechatBindingNotice by mutableStateOf<WeChatBindingNotice?>(null)
        internal set
    private var wechatBindingNoticeDismissedFor by mutableStateOf<String?>(null)

    val showWeChatBindingNotice: Boolean
        get() {
            val notice = wechatBindingNotice ?: return false
            // A dismissal covers only one binding, so a new boundAt shows the notice again.
            return notice.noticeUntilMs > System.currentTimeMillis()
                && wechatBindingNoticeDismissedFor != notice.boundAt
        }

    fun dismissWeChatBindingNotice() {
        val notice = wechatBindingNotice ?: return
        wechatBindingNoticeDismissedFor = notice.boundAt
        Prefs.setWechatBindingNoticeDismissed(notice.boundAt)
    }

    private fun applyWeChatBindingNotice(n: Api.WeChatBindingNotice?) {
        // If noticeUntil cannot be parsed, no notice is shown.
        wechatBindingNotice = n?.let { notice ->
            ChatTime.parse(notice.noticeUntil)?.let { until ->
                WeChatBindingNotice(notice.boundAt, until)
            }
        }
    }

    val queuedSends = mutableStateListOf<QueuedSend>()
    val followupCancellationIds = mutableStateListOf<String>()
    private var followupAccountId: String? = null
    private var followupJournalBroken = false
    val visibleQueuedSends: List<QueuedSend>
        get() {
            // A retained entry is hidden while a retained_unknown entry shares its server id.
            val retained = queuedSends.filter { it.state == "retained_unknown" }
                .mapNotNull { it.serverId }
                .toSet()
            return queuedSends.filter {
                it.state != "acknowledged_failed" &&
                (it.conversationId == null || it.conversationId == conversationId) &&
                !(it.state == "retained" && it.serverId in retained)
            }
        }
    internal val followupOwner: String?
        get() = FollowupSafety.owner(Prefs.baseUrl, followupAccountId)

    internal fun persistFollowups(items: List<QueuedSend> = queuedSends): Boolean {
        val owner = followupOwner ?: return false
        // A journal that failed to parse is never overwritten, or its unreadable entries would be
        // lost.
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

    internal fun removeQueuedAfterSaving(
        id: String,
        failureState: String,
        failureMessage: String,
    ): Boolean {
        val index = queuedSends.indexOfFirst { it.id == id }
        // A missing id counts as already removed.
        if (index < 0) return true
        if (FollowupSafety.removeAfterSave(
                queuedSends, index,
            ) { remaining -> persistFollowups(remaining) }
        ) return true
        val failedIndex = queuedSends.indexOfFirst { it.id == id }
        if (failedIndex >= 0) {
            queuedSends[failedIndex] = queuedSends[failedIndex].copy(state = failureState)
        }
        // This is a best-effort save of the failure state, and its error is ignored.
        runCatching { persistFollowups() }
        setLoadError(failureMessage)
        return false
    }

    private fun restoreFollowups() {
        val owner = followupOwner ?: return
        // Each restore starts unbroken, so one owner's bad journal does not block another.
        followupJournalBroken = false
        val raw = Prefs.readFollowupJournal(owner) ?: return
        // An unparseable journal blocks all later writes for this owner and shows an error instead
        // of dropping entries.
        val parsed = runCatching { JSONArray(raw) }.getOrElse {
            followupJournalBroken = true
            setLoadError("本地待确认消息无法读取，请勿重复发送")
            return
        }
        for (i in 0 until parsed.length()) {
            val o = parsed.optJSONObject(i) ?: continue
            val id = o.string("id") ?: continue
            // Entries already in memory are skipped, so restoring twice adds no duplicates.
            if (queuedSends.any { it.id == id }) continue
            val arr = o.optJSONArray("files") ?: JSONArray()
            // Files without an id are dropped, and the name may be empty.
            val files = (0 until arr.length()).mapNotNull { j ->
                arr.optJSONObject(j)?.let { f ->
                    f.optString("id").takeIf { it.isNotEmpty() }?.let { fid ->
                        Api.UploadedFile(fid, f.optString("name"), null)
                    }
                }
            }
            val after = o.string("after")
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
     * On a JSON null, org.json's optString returns the text "null", hence the isNull check. Both
     * null and an empty string map to null.
     */
    private fun JSONObject.string(key: String) =
        if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
}
