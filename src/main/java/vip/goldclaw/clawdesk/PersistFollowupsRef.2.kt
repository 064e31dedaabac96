package vip.goldclaw.clawdesk

/**
 * Forwards the given list to persistFollowups and returns its Boolean result.
 */
private fun AppStore.persistFollowupsRef(queued: List<AppStore.QueuedSend>): Boolean = persistFollowups(queued)
