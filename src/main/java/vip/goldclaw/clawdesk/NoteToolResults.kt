/*
 * Tool results are passed on only for the current account generation and while the reply message
 * is still listed; unlike thinking updates, it need not be streaming.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** ツール結果を、返事がまだ一覧にある時だけ noteToolResults へ渡す。 */
fun AppStore.noteToolResultsIfPresent(accountGeneration: Int, replyMsg: ChatMsg, name: String, results: List<Api.ToolResult>) {
    if (authGeneration != accountGeneration) return
    if (messages.any { it.id == replyMsg.id }) noteToolResults(name, results)
}
