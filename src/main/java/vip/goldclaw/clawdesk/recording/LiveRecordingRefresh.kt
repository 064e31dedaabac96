package vip.goldclaw.clawdesk.recording

/**
 * The id check comes first, so a settle for another conversation, or one with no id, is never
 * deferred by a running turn.
 */
object LiveRecordingRefresh {

    enum class Plan { RefreshNow, AfterTurn, ThreadsOnly }

    /**
     * @param settledConversationId the conversation id carried by the settle payload, or null
     *   when it was omitted
     * @param currentConversationId the conversation the user is viewing right now
     * @param turnInFlight the user's own streaming turn is running
     * @param hasStreamingLine a streaming line exists
     */
    fun plan(
        settledConversationId: String?,
        currentConversationId: String?,
        turnInFlight: Boolean,
        hasStreamingLine: Boolean,
    ): Plan = when {
        // Only a settle that names the current conversation refreshes it.
        settledConversationId == null || settledConversationId != currentConversationId ->
            Plan.ThreadsOnly
        // While the user's own turn streams or a streaming line exists, the refresh waits until
        // after the turn.
        turnInFlight || hasStreamingLine -> Plan.AfterTurn
        else -> Plan.RefreshNow
    }
}
