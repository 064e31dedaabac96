/*
 * Reply options are attached by message id only while the account generation is unchanged.
 */
package vip.goldclaw.clawdesk

/** 返信候補を、同じアカウント世代の時だけ返事へ付ける。 */
fun AppStore.applyReplyOptionsIfCurrent(accountGeneration: Int, replyMsg: ChatMsg, options: List<String>) {
    if (authGeneration == accountGeneration) applyReplyOptions(replyMsg.id, options)
}
