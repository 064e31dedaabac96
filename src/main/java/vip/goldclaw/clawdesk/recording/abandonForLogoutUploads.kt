/*
 * Uploads leftover parts in ascending sequence order within one shared six-second budget, then
 * marks the recording finished, swallowing every failure.
 */
package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.abandonForLogoutUploads(
    left: HashMap<Int, ByteArray>,
    rec: LiveRecDTO,
    token: String?,
    base: String,
    finalSeq: Int
) {
    val deadline = System.currentTimeMillis() + 6_000L
    for (seq in left.keys.sorted()) {
        val remaining = deadline - System.currentTimeMillis()
        // Stops when 500 ms or less remain; 2.4 s left gives putPart a 2-second timeout.
        if (remaining <= 500L) break
        runCatching { RecordingApi.putPart(rec.id, seq, left[seq]!!, null, token, base, maxOf(1L, remaining / 1_000L)) }
    }
    // Finish gets at least 1.5 s, even past the deadline, which floors to 2 seconds.
    val finishTimeoutMs = maxOf(1_500L, deadline - System.currentTimeMillis())
    runCatching { RecordingApi.finish(rec.id, finalSeq, true, token, base, maxOf(2L, finishTimeoutMs / 1_000L)) }
}
