/*
 * Runs the logout upload cleanup in a context that cancelling the calling coroutine cannot
 * interrupt.
 */
package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun abandonForLogoutCleanup(
    left: HashMap<Int, ByteArray>,
    rec: LiveRecDTO,
    token: String?,
    base: String,
    finalSeq: Int,
) {
    withContext(NonCancellable) {
        abandonForLogoutUploads(left, rec, token, base, finalSeq)
    }
}
