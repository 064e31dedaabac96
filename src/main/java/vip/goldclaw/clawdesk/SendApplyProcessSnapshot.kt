package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/**
 * The live active reply and its stored message are checked separately, so one copy may update
 * while the other stays.
 */
internal fun sendApplyProcessSnapshot(
    store: AppStore,
    accountGeneration: Int,
    snapshot: Api.ProcessSnapshot,
    replyMsg: ChatMsg,
) {
    if (store.authGeneration != accountGeneration) return
    // Apply the snapshot only where it is not older than the revision the reply already carries.
    val active = store.activeTurnReply
        ?.takeIf { it.id == replyMsg.id && (it.process?.revision ?: -1) <= snapshot.revision }
    if (active != null) store.activeTurnReply = active.copy(process = snapshot)

    val idx = store.messages.indexOfFirst { it.id == replyMsg.id }
    // A missing process counts as revision -1; an equal revision is applied again.
    if (idx >= 0 && (store.messages[idx].process?.revision ?: -1) <= snapshot.revision) {
        store.messages[idx] = store.messages[idx].copy(process = snapshot)
    }
}
