/*
 * Copies usage into the turn of userMsg and replyMsg via patchTurn when generations match.
 */
package vip.goldclaw.clawdesk

internal fun sendPatchTurnUsage(
    store: AppStore,
    accountGeneration: Int,
    userMsg: ChatMsg,
    replyMsg: ChatMsg,
    usage: TurnUsage,
) {
    if (store.authGeneration == accountGeneration) {
        store.patchTurn(userMsg.id, replyMsg.id) { it.copy(usage = usage) }
    }
}
