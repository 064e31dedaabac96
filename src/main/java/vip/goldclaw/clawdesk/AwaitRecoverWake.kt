package vip.goldclaw.clawdesk

/** Suspend until a wake arrives on [AppStore.recoverWake]. */
internal suspend fun AppStore.awaitRecoverWake() {
    // Consumes one wake, suspending with no timeout until one arrives.
    recoverWake.receive()
}
