/*
 * Passes the reply's final text to applyStreamFinal unless authGeneration differs from
 * accountGeneration.
 */
package vip.goldclaw.clawdesk

internal fun sendApplyStreamFinal(
    store: AppStore,
    accountGeneration: Int,
    replyMsg: ChatMsg,
    finalText: String,
) {
    if (store.authGeneration == accountGeneration) store.applyStreamFinal(replyMsg.id, finalText)
}
