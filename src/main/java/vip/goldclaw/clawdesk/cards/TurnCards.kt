package vip.goldclaw.clawdesk.cards

import org.json.JSONObject

/**
 * Every structured card one turn carries.
 *
 * [fromMessage] reads a chat message row, [fromCompleted] a completed stream
 * event; both end up at the same fields.
 */
data class TurnCards(
    val summaryCard: SummaryCard? = null,
    val pendingActions: List<PendingAction> = emptyList(),
    val livePage: LivePageRef? = null,
) {
    /**
     * True only when the turn carries no card of any kind.
     */
    val isEmpty: Boolean
        get() = summaryCard == null && pendingActions.isEmpty() && livePage == null

    companion object {
        /**
         * Reads the row's top-level keys directly. fromCompleted goes through each type's
         * completed-event lookup instead.
         */
        fun fromMessage(row: JSONObject) = TurnCards(
            summaryCard = SummaryCards.parse(row.opt("summary_card")),
            pendingActions = PendingActions.parse(row.opt("pending_actions")),
            livePage = LivePages.parseRef(row.opt("live_page")),
        )

        fun fromCompleted(obj: JSONObject) = TurnCards(
            summaryCard = SummaryCards.fromCompleted(obj),
            pendingActions = PendingActions.fromCompleted(obj),
            livePage = LivePages.fromCompleted(obj),
        )
    }
}
