/*
 * Deletes one remote file and returns the caught throwable instead of throwing, so callers can
 * inspect it.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** 删一个文件。返回 null=成功，否则是 Throwable（调用方按 ApiError.status==404 判幂等）。 */
suspend fun deleteFileError(file: Api.RemoteFile, area: String): Throwable? =
    try {
        Api.deleteFile(file.id, area)
        null
    } catch (t: Throwable) {
        t
    }
