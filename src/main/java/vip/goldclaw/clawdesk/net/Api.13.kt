package vip.goldclaw.clawdesk.net

/**
 * The token comes from a function rather than a fixed string, and that function may return null,
 * so callers must handle an absent token.
 */
class Api(private val baseUrl: String, private val tokenProvider: () -> String?) {
    data class OptionalSkill(val key: String, val name: String, val description: String, val enabled: Boolean)
    /** One device of the account. [revokedAt] and [lastUsedAt] may be absent. */
    data class MyDevice(
        val id: String,
        val name: String,
        val createdAt: String,
        val revokedAt: String?,
        val lastUsedAt: String?,
    )
    /** A page of chat messages of one conversation. [nextCursor] is null
     *  when there is no further page. */
    data class MessagePage(
        val items: List<Message>,
        val nextCursor: String?,
        val conversationId: String,
    )

    /** A music-stream ticket: the stream [path], its [ownerToken] and [generation]. */
    data class MusicTicket(val path: String, val ownerToken: String, val generation: Int)

    /**
     * Only [credits] is required; [planId] and [cycleEndsAt] default to null, so a Plan can be
     * built without them.
     */
    data class Plan(
        val planName: String?,
        val status: String?,
        val endsAt: String?,
        val credits: Double,
        val planId: String? = null,
        val cycleEndsAt: String? = null,
    )

    /** One plan of the plan catalog. */
    data class PlanCatalogItem(
        val id: String,
        val name: String,
        val monthlyQuota: Double?,
        val maxConcurrency: Int?,
        val features: List<String>,
    )

}
