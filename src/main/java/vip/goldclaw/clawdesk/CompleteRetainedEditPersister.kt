/*
 * Persists the follow-up queue by delegating to AppStore.persistFollowups.
 */
package vip.goldclaw.clawdesk

internal class CompleteRetainedEditPersister(private val store: AppStore) :
    (List<AppStore.QueuedSend>) -> Boolean {
    override fun invoke(followups: List<AppStore.QueuedSend>): Boolean = store.persistFollowups(followups)
}
