/*
 * Saves an edited queued follow-up and maps the server's answer onto local queue state. The
 * request runs on the IO dispatcher, and the account generation is checked again after each await
 * so that a result from a switched account is thrown away. Not-editable or missing means the item
 * was taken; stale reloads the latest copy and picks taken, saved or rebase; any other failure
 * only sets a notice.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.net.CardsApi

/** 後続の編集を PATCH で保存する。編集不能／見つからない場合は「取られた」扱い、
 *  FOLLOWUP_STALE はサーバーの最新を取り直して 取られた／保存済み／取り直し に振り分ける。 */
suspend fun AppStore.saveQueueEdit(
    gen: Int, key: String, serverId: String, text: String,
    base: QueueCards.EditBase, session: Api.FollowupSession, q: AppStore.QueuedSend
) {
    try {
        // base.updatedAt lets the server reject an edit made against an outdated copy, which
        // surfaces as FOLLOWUP_STALE.
        val r = withContext(Dispatchers.IO) { runCatching { CardsApi.editFollowup(serverId, text, base.updatedAt, session) } }
        if (gen != authGeneration) return
        r.onSuccess { finishQueueEdit(key, it) }
        // After a success exceptionOrNull is null, so the function leaves here.
        val err = r.exceptionOrNull() ?: return
        val fae = err as? ApiError
        val detail = fae?.let { CardsApi.detailFollowup(it) }
        if (fae?.code == "FOLLOWUP_NOT_EDITABLE" || fae?.code == "RESOURCE_NOT_FOUND") {
            queueEditTaken(key, text, base.original)
            return
        }
        if (fae?.code == "FOLLOWUP_STALE") {
            // エラー本文に最新が無ければサーバーから取り直す
            val latest = detail ?: latestQueuedForStale(key, serverId, q.conversationId ?: conversationId, session)
            if (gen != authGeneration) return
            when (QueueCards.staleOutcome(text, latest?.state, latest?.message)) {
                QueueCards.StaleOutcome.Taken -> queueEditTaken(key, text, base.original)
                // Saved and Rebase dereference latest, so they rely on staleOutcome choosing them
                // only when a latest copy exists.
                QueueCards.StaleOutcome.Saved -> finishQueueEdit(key, latest!!)
                QueueCards.StaleOutcome.Rebase -> {
                    val fresh = latest!!
                    queueNotice = "这条刚被修改过，请确认后再改"
                    replaceQueued(key) { it.copy(text = fresh.message, updatedAt = fresh.updatedAt) }
                    // The edit base is moved only if the user is still editing this same card.
                    if (queueEditingKey == key) queueEditBase = QueueCards.rebaseAfterStale(base, fresh.message, fresh.updatedAt)
                }
            }
            return
        }
        if (fae != null && !QueueCards.isNetworkFailure(fae.status, fae.code)) queueNotice = fae.message
        else queueNotice = "保存失败，请检查网络后重试"
    } finally {
        // ビジー解除は世代一致時のみ（旧世代の処理で新世代の編集ビジーを解除しない）
        if (gen == authGeneration) queueCardBusy.remove(key)
        // The wake is sent whatever the generation, so the follow-up loop always looks again.
        followupWake.trySend(Unit)
    }
}
