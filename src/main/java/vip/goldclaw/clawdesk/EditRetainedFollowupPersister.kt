/*
 * Saves the given queue through the store and returns its success flag.
 */
package vip.goldclaw.clawdesk

/** 重写持久化的排队队列，委托给 [AppStore.persistFollowups]。 */
internal class EditRetainedFollowupPersister(private val store: AppStore) :
    (List<AppStore.QueuedSend>) -> Boolean {
    override fun invoke(followups: List<AppStore.QueuedSend>): Boolean = store.persistFollowups(followups)
}
