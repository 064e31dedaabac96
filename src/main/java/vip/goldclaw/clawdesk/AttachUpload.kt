/*
 * Wraps Api.uploadFile so any thrown exception becomes a failed Result instead of reaching the
 * caller.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/**
 * 上传一个准备好的附件，并把结果折成 Result。
 */
internal suspend fun attachUpload(
    attachment: PreparedAttachment,
    session: Api.FollowupSession,
): Result<Api.UploadedFile> = runCatching {
    Api.uploadFile(attachment.name, attachment.mime, attachment.bytes, session)
}
