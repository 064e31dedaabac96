/*
 * Sends a part's seq and data with the optional sinceRev, and wraps the returned state or any
 * thrown error in a Result.
 */
package vip.goldclaw.clawdesk.recording

private suspend fun uploadPart(id: String, part: LivePart, sinceRev: Int?): Result<LiveState> = try {
    Result.success(RecordingApi.putPart(id, part.seq, part.data, sinceRev))
} catch (e: Throwable) {
    Result.failure(e)
}
