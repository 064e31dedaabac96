package vip.goldclaw.clawdesk.recording

// Resume a recording discovered through the pending list. No expected id is
// passed; any failure is returned as a failed Result.
private suspend fun resumeResult(dto: LiveRecDTO): Result<LiveState> = try {
    Result.success(RecordingApi.live(dto.id, null))
} catch (e: Throwable) {
    // Exceptions are wrapped, never rethrown, so callers must inspect the Result.
    Result.failure(e)
}
