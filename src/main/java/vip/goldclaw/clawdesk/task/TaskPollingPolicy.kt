package vip.goldclaw.clawdesk.task

/** Retry/backoff decisions for task polling. */
class TaskPollingPolicy(private val startedAt: Long) {
    // Offline time is tracked per task; only that task becoming reachable
    // clears it.
    private val failedSince = linkedMapOf<String, Long>()
    /**
     * putIfAbsent keeps the first failure time, so repeated failures do not restart the pause
     * clock.
     */
    fun failure(taskId: String, now: Long) { failedSince.putIfAbsent(taskId, now) }
    fun reachable(taskId: String) { failedSince.remove(taskId) }
    fun paused(taskId: String, now: Long): Boolean =
        failedSince[taskId]?.let { now - it >= OFFLINE_PAUSE_MS } ?: false
    /**
     * Interval grows with age, for example 5 s at 30 s, 15 s at 5 min, 30 s after 15 min.
     */
    fun delayMs(now: Long): Long = when {
        now - startedAt >= 15 * 60_000L -> 30_000L
        now - startedAt >= 60_000L -> 15_000L
        else -> 5_000L
    }
    companion object { const val OFFLINE_PAUSE_MS = 45 * 60_000L }
}
