package vip.goldclaw.clawdesk

// Suspends until something is sent to followupWake.
internal suspend fun AppStore.waitForFollowupWake() {
    // Each call consumes one wake, so every wait needs its own send.
    followupWake.receive()
}
