/*
 * Thinking updates are passed on only for the current account generation.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** 思考ログの更新を、返事がまだストリーム中の時だけ noteThinking へ渡す。 */
fun AppStore.noteThinkingIfStreaming(accountGeneration: Int, replyMsg: ChatMsg, update: Api.ThinkingUpdate) {
    if (authGeneration != accountGeneration) return
    // Updates that arrive after the reply stops streaming or leaves the list are dropped.
    if (!messages.any { it.id == replyMsg.id && it.streaming }) return
    noteThinking(update)
}
