/*
 * Calls noteSteer with the reply id, followupId and nullable clientId when generations match.
 */
package vip.goldclaw.clawdesk

internal fun sendNoteSteer(
    store: AppStore,
    accountGeneration: Int,
    replyMsg: ChatMsg,
    followupId: String,
    clientId: String?,
) {
    if (store.authGeneration == accountGeneration) store.noteSteer(replyMsg.id, followupId, clientId)
}
