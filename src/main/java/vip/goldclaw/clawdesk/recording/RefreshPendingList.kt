package vip.goldclaw.clawdesk.recording

// Fetch the pending recording list; returns null on any failure.
private suspend fun refreshPendingList(): List<LiveRecDTO>? = try {
    // Null means the fetch failed; an empty list is a real answer.
    RecordingApi.list()
} catch (e: Throwable) { null }
