/*
 * Once a turn's taskId is known, stores it on the turn and as the current task, then attaches the
 * waiting follow-ups. Finally it persists them, starts polling and forwards any early stop.
 */
package vip.goldclaw.clawdesk

/** ターンの taskId が決まったら、そのターンと後続を紐づける。
 *  後続の waitingTurnIdentity がこのターンに一致する行だけ afterTaskId を焼く。 */
fun AppStore.applyTurnBinding(
    accountGeneration: Int, userMsg: ChatMsg, replyMsg: ChatMsg,
    cid: String, turnIdentity: String, taskId: String
) {
    if (authGeneration != accountGeneration) return
    patchTurn(userMsg.id, replyMsg.id) { it.copy(taskId = taskId) }
    currentTaskId = taskId
    for (i in queuedSends.indices) {
        val f = queuedSends[i]
        if (FollowupSafety.bindToTurn(f.waitingTurnIdentity, turnIdentity, f.afterTaskId, f.state))
            // Clearing waitingTurnIdentity stops the row from being bound again. A conversationId
            // that is already set is kept.
            queuedSends[i] = f.copy(afterTaskId = taskId, conversationId = f.conversationId ?: cid, waitingTurnIdentity = null)
    }
    persistFollowups(); startFollowupPolling()
    if (pendingStop) { pendingStop = false; requestStop(taskId) }   // 早押し停止を新 taskId へ（転送）
}
