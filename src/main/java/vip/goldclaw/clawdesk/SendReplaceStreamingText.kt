/*
 * Calls replaceStreaming with only reply id and full when generations still match.
 */
package vip.goldclaw.clawdesk

internal fun sendReplaceStreamingText(
    store: AppStore,
    accountGeneration: Int,
    replyMsg: ChatMsg,
    full: String,
) {
    if (store.authGeneration == accountGeneration) store.replaceStreaming(replyMsg.id, full)
}
