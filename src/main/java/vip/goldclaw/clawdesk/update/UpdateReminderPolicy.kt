/*
 * Throttles automatic checks to one per 15 minutes. A deferred version is prompted again after 24
 * hours, and a higher version is prompted at once.
 */
package vip.goldclaw.clawdesk.update

class UpdateReminderPolicy(private val store: UpdateReminderStore) {
    fun canCheck(now: Long) = elapsed(now, store.checkedAt, CHECK_INTERVAL_MS)

    fun checked(now: Long) {
        store.checkedAt = now
    }

    fun canPrompt(version: Long, now: Long) =
        version > store.deferredVersion || elapsed(now, store.deferredAt, REMIND_INTERVAL_MS)

    fun defer(version: Long, now: Long) {
        store.deferredVersion = version
        store.deferredAt = now
    }

    private fun elapsed(now: Long, previous: Long, interval: Long) =
        previous <= 0 || now < previous || now - previous >= interval

    companion object {
        const val CHECK_INTERVAL_MS = 15 * 60 * 1000L
        const val REMIND_INTERVAL_MS = 24 * 60 * 60 * 1000L
    }
}
