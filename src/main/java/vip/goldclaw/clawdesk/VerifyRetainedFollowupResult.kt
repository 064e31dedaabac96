/*
 * Checks a retained followup using this queued send's text and file ids, and wraps any thrown
 * error in a Result.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal fun AppStore.QueuedSend.verifyRetainedFollowupResult(target: String, draftId: String, session: Api.FollowupSession): Result<Api.Followup?> = runCatching {
    Api.verifyRetainedFollowup(
        target, draftId, text, files.map { it.id }, session
    )
}
