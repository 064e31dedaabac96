/*
 * Passes a queued follow-up's ids, text and uploaded file ids to Api.enqueueFollowup, returning
 * any thrown exception as a failed Result.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

suspend fun sendFollowup(send: AppStore.QueuedSend, session: Api.FollowupSession) = runCatching {
    // A null conversationId or afterTaskId throws here, and runCatching returns that as a failure
    // too.
    Api.enqueueFollowup(
        send.conversationId!!,
        send.afterTaskId!!,
        send.id,
        send.text,
        send.files.map(Api.UploadedFile::id),
        session,
    )
}
