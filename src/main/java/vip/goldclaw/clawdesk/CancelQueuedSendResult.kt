package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** 取消排队中的发送，失败折成 Result 而不抛出。 */
internal suspend fun cancelQueuedSendResult(
    send: AppStore.QueuedSend,
    session: Api.FollowupSession,
): Result<Api.Followup> = runCatching { Api.cancelFollowup(requireNotNull(send.serverId), session) }
