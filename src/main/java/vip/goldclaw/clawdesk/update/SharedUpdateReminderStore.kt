/*
 * Persists the reminder check time, deferred version and deferral time in SharedPreferences as
 * longs. An unset key reads as 0, which UpdateReminderPolicy treats as never checked or deferred.
 */
package vip.goldclaw.clawdesk.update

import android.content.SharedPreferences

class SharedUpdateReminderStore(private val prefs: SharedPreferences) : UpdateReminderStore {
    override var checkedAt: Long
        get() = prefs.getLong(CHECKED_AT, 0)
        set(value) {
            // apply writes asynchronously, so a value set just before the process dies may be
            // lost.
            prefs.edit().putLong(CHECKED_AT, value).apply()
        }
    override var deferredVersion: Long
        get() = prefs.getLong(DEFERRED_VERSION, 0)
        set(value) {
            prefs.edit().putLong(DEFERRED_VERSION, value).apply()
        }
    override var deferredAt: Long
        get() = prefs.getLong(DEFERRED_AT, 0)
        set(value) {
            prefs.edit().putLong(DEFERRED_AT, value).apply()
        }

    private companion object {
        const val CHECKED_AT = "checked_at"
        const val DEFERRED_VERSION = "deferred_version"
        const val DEFERRED_AT = "deferred_at"
    }
}
