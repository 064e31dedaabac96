/*
 * Storage the reminder policy reads and writes; times are in milliseconds, with 0 meaning unset.
 */
package vip.goldclaw.clawdesk.update

interface UpdateReminderStore {
    var checkedAt: Long
    var deferredVersion: Long
    var deferredAt: Long
}
