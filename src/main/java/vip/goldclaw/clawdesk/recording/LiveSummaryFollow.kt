package vip.goldclaw.clawdesk.recording

/**
 * Pure state for the live-summary follow loop. After a run reports analyzing/queued,
 * the follower polls until it settles. No IO or clock — the caller injects one [settle]
 * call per ~15s interval tick and one [expire] call with the current time (fire → probe
 * unsettled entries → expire → repeat). Restarting [follow] for an id restamps its start
 * time (same-id refollow).
 */
class LiveSummaryFollow {
    data class Entry(val conversationId: String?, val startedAtMs: Long)

    private val entries = LinkedHashMap<String, Entry>()

    val isEmpty: Boolean get() = entries.isEmpty()
    fun entry(id: String): Entry? = entries[id]
    /**
     * Sorted by start time, then id, so probe order is repeatable. Returns a new list, so settle()
     * may remove entries while a caller walks it.
     */
    val ids: List<String> get() = entries.entries
        .sortedWith(compareBy({ it.value.startedAtMs }, { it.key }))
        .map { it.key }

    /**
     * The remote probe outcome for one interval tick. [Status] carries a terminal-or-not
     * status string (non-terminal keeps polling); [NotFound] settles as "not_found";
     * [Failed] is transient and keeps polling.
     */
    sealed class Probe {
        data class Status(val status: String) : Probe()
        data object NotFound : Probe()
        data object Failed : Probe()
    }

    data class Settled(val id: String, val conversationId: String?, val status: String)

    /**
     * Start following [id], deduped: re-following an id that is already followed keeps it
     * tracked exactly once with the NEW start time. A null [conversationId] falls back to
     * the previously tracked value.
     */
    fun follow(id: String, conversationId: String?, nowMs: Long) {
        /**
         * A LinkedHashMap put on an existing key keeps one entry and replaces its start time.
         */
        entries[id] = Entry(conversationId ?: entries[id]?.conversationId, nowMs)
    }

    /**
     * Expire every entry whose age has reached [MAX_DURATION_MS] by [nowMs] — the hard
     * cap holds even if the backend never settles. Returns the expired ids (sorted).
     */
    fun expire(nowMs: Long): List<String> {
        // The keys are copied into a sorted list before removal, so the map is never changed while
        // it is filtered. The cap is inclusive: an entry started at 0 expires when nowMs is
        // 1_800_000.
        val expired = entries
            .filterValues { nowMs - it.startedAtMs >= MAX_DURATION_MS }
            .keys
            .sorted()
        expired.forEach { entries.remove(it) }
        return expired
    }

    /**
     * Apply one probe outcome for [id]: a terminal [Probe.Status] or a [Probe.NotFound]
     * settles the entry (returns [Settled], entry dropped); a non-terminal status or a
     * failed probe keeps the entry polling (returns null). Unknown ids are ignored.
     */
    fun settle(id: String, probe: Probe): Settled? {
        val entry = entries[id] ?: return null
        // The early returns leave the entry in place, so it is probed again on the next tick.
        val status = when (probe) {
            is Probe.Status -> if (isTerminal(probe.status)) probe.status else return null
            Probe.NotFound -> "not_found"
            Probe.Failed -> return null
        }
        entries.remove(id)
        return Settled(id, entry.conversationId, status)
    }

    fun clear() {
        entries.clear()
    }

    companion object {
        const val INTERVAL_MS = 15_000L
        /**
         * 1_800_000 ms, which is 120 ticks of INTERVAL_MS.
         */
        const val MAX_DURATION_MS = 30L * 60L * 1_000L // 30 minutes
        val TERMINAL = setOf("succeeded", "failed", "cancelled")
        /**
         * Null is never terminal. Matching is exact and case-sensitive, so any other string keeps
         * polling.
         */
        fun isTerminal(status: String?): Boolean = status != null && status in TERMINAL
    }
}
