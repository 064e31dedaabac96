package vip.goldclaw.clawdesk

/**
 * Reopen the conversation the server reported (or else the current one), replacing its rows, and
 * then refresh the conversation list.
 */
internal suspend fun AppStore.refreshConversations(serverConversationId: String?) {
    // The fallback to the current conversation shadows the parameter.
    val serverConversationId = serverConversationId ?: conversationId
    // With neither id, only the list is refreshed.
    if (serverConversationId != null) openConversation(serverConversationId)
    refreshConversations()
}
