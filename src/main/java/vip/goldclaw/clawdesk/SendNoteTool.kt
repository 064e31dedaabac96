package vip.goldclaw.clawdesk

internal fun sendNoteTool(
    store: AppStore,
    accountGeneration: Int,
    name: String,
    phase: String,
    detail: String,
    durationMs: Int?,
    replyMsg: ChatMsg,
) {
    // Only note the tool while the reply is still part of the current transcript.
    if (store.authGeneration == accountGeneration && store.messages.any { m -> m.id == replyMsg.id }) {
        // noteTool takes no message id, so the check above is what ties it to this reply.
        store.noteTool(name, phase, detail, durationMs)
    }
}
