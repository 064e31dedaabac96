package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives [LiveSummaryFollow] on one coroutine: a single "still settling" timer, polling
 * on [LiveSummaryFollow.INTERVAL_MS] (15s) and expiring any entry past
 * [LiveSummaryFollow.MAX_DURATION_MS] (30min) on every tick. A follow for an id that is
 * ALREADY tracked re-stamps its start time without polling early: a second follow mid-
 * interval waits for the next scheduled tick, never earlier. Only ids that actually
 * settle are reported through [onSettled].
 *
 * [stopAll] cancels the in-flight interval job and clears state eagerly, so anything
 * still suspended in [probe]/[onSettled] wakes nudging nothing.
 */
class LiveSummaryFollower(
    private val scope: CoroutineScope,
    var probe: suspend (String) -> LiveSummaryFollow.Probe,
    var onSettled: suspend (LiveSummaryFollow.Settled) -> Unit = {},
    var sleep: suspend (Long) -> Unit = { delay(it) },
    var now: () -> Long = { System.currentTimeMillis() },
) {
    val state = LiveSummaryFollow()
    private var job: Job? = null

    // Bumped on stopAll(); a woken interval loop compares it after every suspension point
    // to drop out rather than acting on a generation that no longer exists.
    private var generation = 0

    val isRunning: Boolean get() = job != null

    /**
     * Follow [id], restamping its start time to now when already tracked (never polling
     * early). Starts the single interval timer when none is running and does NOT restart
     * it when the set grows. A null [conversationId] falls back to the tracked one.
     */
    fun follow(id: String, conversationId: String?) {
        state.follow(id, conversationId, now())
        if (job != null) return
        // The generation is captured before launch, so a stopAll() that runs before the coroutine
        // starts still makes it exit.
        val gen = generation
        job = scope.launch { runInterval(gen) }
    }

    /** Stop the timer, cancel the interval job and drop all state — in-flight or not. */
    fun stopAll() {
        // Bumped before cancel because cancellation is cooperative. A probe that ignores it still
        // sees the mismatch and stops.
        generation++
        job?.cancel()
        job = null
        state.clear()
    }

    /**
     * One timer per set: sleep, probe each tracked id, settle finished runs, expire
     * anything past the cap, and stop once the set empties. [gen] fences every step;
     * only the tick arithmetic lives in [LiveSummaryFollow].
     */
    private suspend fun runInterval(gen: Int) {
        while (true) {
            // Sleeping first means a new follow is never probed before a full interval passes.
            sleep(LiveSummaryFollow.INTERVAL_MS)
            if (gen != generation) return
            if (state.isEmpty) {
                job = null
                return
            }
            // The ids are a snapshot. Ids followed during a probe wait for the next tick.
            for (id in state.ids) {
                val result = probe(id)
                if (gen != generation) return
                val settled = state.settle(id, result)
                if (settled != null) {
                    onSettled(settled)
                    if (gen != generation) return
                }
            }
            // Expiry runs after probing, so an entry that settles on its final tick is reported
            // rather than dropped.
            state.expire(now())
            if (state.isEmpty) {
                // Clearing job lets the next follow() launch a fresh loop.
                job = null
                return
            }
        }
    }
}
