/*
 * Wraps AppStore.persistFollowups in a plain function value. Each call passes the queued sends to
 * the bound store and returns its Boolean result.
 */
package vip.goldclaw.clawdesk

/**
 * 绑定到 AppStore.persistFollowups 的函数引用。
 */
internal class PersistFollowupsRef(
    private val store: AppStore,
) : (List<AppStore.QueuedSend>) -> Boolean {
    override fun invoke(queued: List<AppStore.QueuedSend>): Boolean = store.persistFollowups(queued)
}

private fun AppStore.persistFollowupsRef(queued: List<AppStore.QueuedSend>): Boolean = persistFollowups(queued)
