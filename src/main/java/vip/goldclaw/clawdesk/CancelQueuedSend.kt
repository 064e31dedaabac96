/*
 * Withdraws one queued follow-up through the captured session on the IO dispatcher. It then acts
 * only if the auth generation and follow-up owner are unchanged: a receipt that matches removes
 * the item locally, and a mismatch or failure sets loadError. The cancellation marker is cleared
 * in finally.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * 排队消息撤回：带捕获的 session 调后端撤回。
 * 返回后身份代或 owner 已变则不再改动 UI；回执匹配才本地移除，否则报错。
 * 失败时 onFailed 返回 true 表示调用方已接管，不再覆盖 loadError。
 */
internal suspend fun cancelQueuedSend(
    generation: Int,
    store: AppStore,
    owner: String,
    id: String,
    send: AppStore.QueuedSend,
    session: Api.FollowupSession,
    onFailed: ((Throwable) -> Boolean)? = null,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            cancelQueuedSendResult(send, session)
        }
        // A stale generation or owner drops the result entirely, leaving the queued item
        // untouched.
        if (generation != store.authGeneration || owner != store.followupOwner) return
        // The sent item's ids, conversation and afterTaskId are compared with the receipt; a
        // mismatch keeps the item queued.
        result.getOrNull()?.let { followup ->
            if (!FollowupSafety.matchingCancellation(
                    send.serverId,
                    send.id,
                    send.conversationId,
                    send.afterTaskId,
                    followup.id,
                    followup.clientId,
                    followup.conversationId,
                    followup.afterTaskId,
                    followup.state,
                )) {
                store.loadError = "撤回回执不匹配，请联网后重新确认"
            } else {
                store.removeQueuedAfterSaving(
                    id,
                    "cancelled_pending_cleanup",
                    "服务器已撤回，但本地清理未保存，请重试",
                )
            }
        }
        // If onFailed returns true, the caller has handled the error; if it is null or returns
        // false, loadError gets the ApiError message or a generic one.
        result.exceptionOrNull()?.let { e ->
            if (onFailed == null || false == onFailed(e)) {
                val msg = (e as? ApiError)?.message ?: "撤回结果暂未确认，请重试"
                store.loadError = msg
            }
        }
    } finally {
        // 仅在同一身份代内移除撤回标记
        if (generation == store.authGeneration) store.followupCancellationIds.remove(id)
    }
}
