/*
 * Calls replaceStreaming with the reply id, full and true while generations match.
 */
package vip.goldclaw.clawdesk

internal fun sendReplaceStreamingDone(
    store: AppStore,
    accountGeneration: Int,
    replyMsg: ChatMsg,
    full: String,
) {
    if (store.authGeneration == accountGeneration) store.replaceStreaming(replyMsg.id, full, true)
}
