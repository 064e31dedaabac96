/*
 * Asks the server whether a queued follow-up with an unknown save outcome was actually retained,
 * then updates the local queue and status message. The lookup runs on the IO dispatcher. Its
 * result is applied only if the auth generation and follow-up owner are unchanged and the same
 * queued entry is still present. A verified match replaces that entry with a retained one, and any
 * other outcome leaves the local content and reports why.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

internal suspend fun verifyUnknownFollowup(generation: Int, store: AppStore, owner: String?, id: String, target: String, draftId: String, q: AppStore.QueuedSend, session: Api.FollowupSession) {
    try {
        val result = withContext(Dispatchers.IO) { q.verifyRetainedFollowupResult(target, draftId, session) }
        if (!FollowupSafety.verificationSessionMatches(generation, store.authGeneration, owner, store.followupOwner)) return
        // The queued entry must still be the same unverified send, with the same text and files.
        val index = store.queuedSends.indexOfFirst { candidate ->
            candidate.id == id && candidate.state == "retained_unknown" && candidate.serverId == draftId && candidate.conversationId == target && candidate.text == q.text && candidate.files.map(Api.UploadedFile::id) == q.files.map(Api.UploadedFile::id)
        }
        // If the entry was removed or edited meanwhile, the result is dropped and nothing is
        // written.
        if (index < 0) return
        result.onSuccess { followup ->
            if (followup != null && FollowupSafety.matchingVerifiedRetained(draftId, target, q.text, q.files.map(Api.UploadedFile::id), followup.id, followup.clientId, followup.conversationId, followup.message, followup.fileIds, followup.state, followup.taskId)) {
                val verifiedQueued = AppStore.QueuedSend(q.text, q.files, target, followup.clientId, followup.afterTaskId, followup.id, "retained", null)
                // Only a verified entry gets the saved message. If saving fails, the server check
                // is still reported, but the user is asked to retry.
                if (FollowupSafety.replaceAndDedupAfterSave(store.queuedSends, index, verifiedQueued, { confirmed -> confirmed.serverId == followup.id && confirmed.state == "retained" }, PersistFollowupsRef(store))) store.loadError = "已核对：消息未发送，已保存在原会话。"
                else store.loadError = "服务器已核对，但本地备份状态未保存，请重试。"
            } else store.loadError = "保存状态仍未确认；本地内容已保留，请勿重复发送。"
        }
        result.onFailure { store.loadError = "核对未完成；本地内容已保留，请联网后重试。" }
    } finally {
        // The cancellation marker for this id is cleared on every exit, but only while the same
        // auth generation is current.
        if (generation == store.authGeneration) store.followupCancellationIds.remove(id)
    }
}
