package vip.goldclaw.clawdesk

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

// Queued-message handling of the store: building queue card rows, steering,
// deleting, editing and reordering queued sends, and looking up the latest
// copy of a queued send.
// Members used here but declared elsewhere in this class:
//   val conversationId: String?
//   val visibleQueuedSends: List<QueuedSend>
//   fun persistFollowups(list: List<QueuedSend>? = null)
//   fun cancelQueuedSend(id: String, onFailed: (Throwable) -> Boolean)
//   val queueCardMode: Boolean
//   val queueSynced: Boolean
//   var queueEditingKey: String?
//   var queueEditText: String
//   var queueEditBase: QueueCards.EditBase?
//   var queueNotice: String?
//   var composerMergeRequest: String?
//   fun queueRow(q: QueuedSend): QueueCards.Row?
//   data class QueuedSend
class AppStore : ViewModel() {
    private var authGeneration = 0

    private val queuedSends = mutableStateListOf<QueuedSend>()

    /**
     * Being conflated, repeated trySend calls collapse into one pending wake, and trySend never
     * suspends.
     */
    internal val followupWake = Channel<Unit>(Channel.CONFLATED)
    private val followupCancellationIds = mutableStateListOf<String>()

    // Server follow-up queue state, keyed by conversation id.
    internal val followupQueues = mutableStateMapOf<String, Api.FollowupQueue>()

    // Per-card pending operations, keyed by queued send id.
    private val queueCardBusy = mutableStateMapOf<String, QueueCards.Busy>()

    // Cards whose delete failed. Cleared on the next delete attempt.
    val queueDeleteFailed = mutableStateMapOf<String, Boolean>()

    // Card rows for the visible queued sends; entries without a row are skipped.
    val queueCardRows: List<QueueCards.Row>
        get() {
            val rows = visibleQueuedSends.mapNotNull { queueRow(it) }
            return QueueCards.cards(rows, queueCardMode)
        }

    // The visible queued sends, minus those shown as cards when card mode is on.
    val threadQueuedSends: List<QueuedSend>
        get() = if (!queueCardMode) visibleQueuedSends else {
            visibleQueuedSends.filter { !QueueCards.isCardState(queueRow(it)?.state) }
        }

    // Whether the open conversation's server queue reports a steer point.
    val queueSteerReady: Boolean
        get() {
            val id = conversationId ?: return false
            return followupQueues[id]?.steerReady == true
        }
    fun queueCardBusyFor(key: String): QueueCards.Busy? =
        queueCardBusy[key] ?: if (key in followupCancellationIds) QueueCards.Busy.Deleting else null

    // Replace one queued entry in place, keyed by id.
    internal fun replaceQueued(key: String, change: (QueuedSend) -> QueuedSend) {
        val i = queuedSends.indexOfFirst { it.id == key }
        if (i >= 0) queuedSends[i] = change(queuedSends[i])
    }

    // Steer a queued card into the running task. Repeated taps are absorbed
    // through the per-card busy slot.
    fun steerQueueCard(key: String) {
        val send = queuedSends.firstOrNull { it.id == key } ?: return
        val qid = send.serverId ?: return
        if (queueCardBusyFor(key) != null) return
        val cid = send.conversationId ?: conversationId ?: return
        val session = Api.captureFollowupSession() ?: return
        // The generation is captured before launch so the background result can be matched against
        // the sign-in it started under.
        val gen = authGeneration
        queueCardBusy[key] = QueueCards.Busy.Steering
        queueNotice = null
        viewModelScope.launch {
            runSteerQueueCard(gen, key, qid, cid, session)
        }
    }

    // Delete a queue card.
    fun deleteQueueCard(key: String) {
        // The card being edited cannot be deleted.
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
        val q = queuedSends.firstOrNull { it.id == key } ?: return
        val row = queueRow(q) ?: return
        // The busy state passed in includes pending cancellations.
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
        val key = queueEditingKey ?: return
        val q = queuedSends.firstOrNull { it.id == key } ?: run {
            queueEditingKey = null; queueEditBase = null; return
        }
        val qid = q.serverId ?: return
        // An edit base recorded for another card stops the save.
        val base = queueEditBase?.takeIf { it.key == key } ?: return
        val text = queueEditText
        when (QueueCards.saveDecision(text, base.original, base.fileCount)) {
            QueueCards.SaveDecision.Disabled -> return
            QueueCards.SaveDecision.Unchanged -> { cancelQueueEdit(); return }
            QueueCards.SaveDecision.Save -> Unit
        }
        // The busy check comes after the decision, so unchanged text still closes the editor
        // through cancelQueueEdit, which itself keeps a busy card open.
        if (queueCardBusy[key] != null) return
        val session = Api.captureFollowupSession() ?: return
        val gen = authGeneration
        queueCardBusy[key] = QueueCards.Busy.Saving
        queueNotice = null
        viewModelScope.launch { runSaveQueueEdit(gen, key, qid, text, base, session, q) }
    }

    // Latest copy of a queued send: taken from the server list when one is
    // available, otherwise built from the local entry.
    internal suspend fun latestQueuedForStale(
        key: String, serverId: String,
        cid: String?, session: Api.FollowupSession,
    ): Api.Followup? {
        val listed = cid?.let { id ->
            withContext(Dispatchers.IO) { runCatching { Api.listFollowups(id, session) }.getOrNull() }
        }
        // A successful list that lacks serverId yields null with no fallback. The local copy is
        // built only when listing failed or cid was null.
        if (listed != null) return listed.items.firstOrNull { it.id == serverId }
        val q = queuedSends.firstOrNull { it.id == key } ?: return null
        return Api.Followup(
            serverId, q.id, q.conversationId ?: "", q.afterTaskId ?: "", q.taskId, q.text, q.files.map { it.id },
            q.state, updatedAt = q.updatedAt,
        )
    }

    // Apply a saved edit to the local entry and close the editor.
    internal fun finishQueueEdit(key: String, row: Api.Followup) {
        // A server row without updatedAt keeps the local timestamp.
        replaceQueued(key) { it.copy(text = row.message, updatedAt = row.updatedAt ?: it.updatedAt) }
        persistFollowups()
        // The editor closes only if it is still on this card.
        if (queueEditingKey == key) {
            queueEditingKey = null; queueEditText = ""; queueEditBase = null
        }
    }

    internal fun queueEditTaken(key: String, edited: String, original: String) {
        if (queueEditingKey == key) {
            queueEditingKey = null; queueEditText = ""; queueEditBase = null
        }
        // Only an actual change is handed back to the composer.
        if (edited == original) return
        composerMergeRequest = QueueCards.mergeIntoDraft(edited, composerMergeRequest ?: "")
        queueNotice = "这条已开始处理，你的修改已放回输入框"
    }

    internal fun checkQueueEditingLost() {
        val key = queueEditingKey ?: return
        // While the card's own save or steer is in flight, its disappearance is not treated as a
        // lost edit.
        if (queueCardBusy[key] != null) return
        val rows = visibleQueuedSends.mapNotNull { queueRow(it) }
        if (!QueueCards.editingLost(key, rows)) return
        // The original text comes from the edit base, then from the local entry, then from an
        // empty string.
        val original = queueEditBase?.takeIf { it.key == key }?.original
            ?: queuedSends.firstOrNull { it.id == key }?.text ?: ""
        queueEditTaken(key, queueEditText, original)
    }

    // Reorder cards: applies the new ranks locally at once, then syncs the
    // order to the server in the background together with the previous ranks.
    fun reorderQueueCards(keys: List<String>) {
        val cid = conversationId ?: return
        val session = Api.captureFollowupSession() ?: return
        // Previous ranks are captured before being overwritten, and only for keys that exist
        // locally.
        val previousRanks = queuedSends.filter { it.id in keys }.associate { it.id to it.queueRank }
        // Ranks are 1-based in the order given, so keys [a, b, c] become ranks 1, 2, 3. They are
        // applied locally even when the server sync below is skipped.
        keys.forEachIndexed { index, key -> replaceQueued(key) { it.copy(queueRank = index + 1) } }
        // Keys without a server id are dropped, so fewer than two synced entries leaves the new
        // order local only.
        val orderIds = keys.mapNotNull { key -> queuedSends.firstOrNull { it.id == key }?.serverId }
        if (orderIds.size < 2) return
        val gen = authGeneration
        viewModelScope.launch {
            runReorderQueueCards(orderIds, gen, previousRanks, cid, session)
        }
    }

    // Returns the pending composer merge text and clears it.
    fun takeComposerMergeRequest(): String? =
        composerMergeRequest.also { composerMergeRequest = null }
}
