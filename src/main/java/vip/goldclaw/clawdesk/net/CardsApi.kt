/*
 * Calls server endpoints for action cards, live pages and follow-ups through Api.request and turns
 * the JSON replies into model objects. Results are returned straight from each call. Replies that
 * cannot be parsed into an action or a page are turned into an ApiError here, so callers handle
 * one error type. A failed follow-up call may carry the server's current follow-ups in
 * ApiError.details, and detailFollowup and detailFollowups read them back.
 */
package vip.goldclaw.clawdesk.net

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import vip.goldclaw.clawdesk.cards.ActionCardPolicy
import vip.goldclaw.clawdesk.cards.LivePage
import vip.goldclaw.clawdesk.cards.LivePageSummary
import vip.goldclaw.clawdesk.cards.LivePages
import vip.goldclaw.clawdesk.cards.PendingAction
import vip.goldclaw.clawdesk.cards.PendingActions

/**
 * Holds no state, so calls can be made in any order.
 */
object CardsApi {
    // ── Action Cards ────────────────────────────────────────────
    fun getAction(id: String): PendingAction = Api.request(
        "GET", ActionCardPolicy.path(id), timeoutSeconds = ActionCardPolicy.QUICK_TIMEOUT_SECONDS,
    ).action()

    /**
     * Uses the confirm timeout rather than the quick one, and ActionCardPolicy shapes the changes
     * into the request body.
     */
    fun confirmAction(id: String, changes: Map<String, String>): PendingAction = Api.request(
        "POST", ActionCardPolicy.path(id, "confirm"),
        body = ActionCardPolicy.confirmBody(changes), timeoutSeconds = ActionCardPolicy.CONFIRM_TIMEOUT_SECONDS,
    ).action()

    /**
     * Sends an empty JSON object as the body, since the POST carries no fields.
     */
    fun cancelAction(id: String): PendingAction = Api.request(
        "POST", ActionCardPolicy.path(id, "cancel"),
        body = JSONObject(), timeoutSeconds = ActionCardPolicy.QUICK_TIMEOUT_SECONDS,
    ).action()

    /**
     * Writes the attachment at the given index of the card into target and returns nothing.
     */
    fun downloadActionAttachment(id: String, index: Int, target: File) {
        Api.downloadPath(ActionCardPolicy.attachmentPath(id, index), target)
    }

    /**
     * A null from PendingActions.fromEnvelope becomes status 0 with code BAD_RESPONSE, because the
     * request itself succeeded and only the payload was unreadable.
     */
    private fun JSONObject.action(): PendingAction =
        PendingActions.fromEnvelope(this) ?: throw ApiError(0, "BAD_RESPONSE", "服务器返回的卡片看不懂,请稍后再试")

    // ── Live Pages ──────────────────────────────────────────────
    private fun livePath(id: String): String = Api.encodePathSegment(id)

    /**
     * All live-page calls send the client capability headers and use a 15 second timeout.
     */
    fun livePages(): List<LivePageSummary> = LivePages.parseList(
        Api.request(
            "GET", "/api/live-pages", timeoutSeconds = 15,
            extraHeaders = Api.clientCapsHeaders,
        ),
    )

    /**
     * A reply that parsePage rejects is reported as a 404 LIVE_PAGE_NOT_FOUND, even though the
     * server answered.
     */
    fun livePage(id: String): LivePage = LivePages.parsePage(
        Api.request(
            "GET", "/api/live-pages/${livePath(id)}", timeoutSeconds = 15,
            extraHeaders = Api.clientCapsHeaders,
        ),
    ) ?: throw ApiError(404, "LIVE_PAGE_NOT_FOUND", "这个页面已经不在了")

    /** Pin / seen-revision update. Returns the patched summary when the response
     *  parses as a page, otherwise null. */
    fun patchLivePage(id: String, pinned: Boolean? = null, seenRevision: Int? = null): LivePageSummary? {
        // Only the arguments given go into the body. For example, pinned=true alone sends
        // {"pinned":true}, and with both null the body is {}.
        val body = JSONObject()
        pinned?.let { body.put("pinned", it) }
        seenRevision?.let { body.put("seen_revision", it) }
        // Returns only the summary part of the patched page.
        return LivePages.parsePage(
            Api.request(
                "PATCH", "/api/live-pages/${livePath(id)}", body = body, timeoutSeconds = 15,
                extraHeaders = Api.clientCapsHeaders,
            ),
        )?.summary
    }

    /**
     * The reply is discarded, and any failure comes from Api.request.
     */
    fun archiveLivePage(id: String) {
        Api.request(
            "POST", "/api/live-pages/${livePath(id)}/archive", body = JSONObject(), timeoutSeconds = 15,
            extraHeaders = Api.clientCapsHeaders,
        )
    }

    // ── Follow-ups ──────────────────────────────────────────────
    private fun followupPath(id: String): String =
        "/api/tasks/followups/${Api.encodePathSegment(id)}"

    fun editFollowup(
        id: String, message: String, baseUpdatedAt: String?,
        session: Api.FollowupSession? = null,
    ): Api.Followup {
        val body = JSONObject().put("message", message)
        // The field is left out when null, so the server gets no base timestamp to compare
        // against.
        if (baseUpdatedAt != null) body.put("base_updated_at", baseUpdatedAt)
        // getJSONObject throws JSONException if the reply has no "followup" object.
        return Api.parseFollowup(
            Api.request("PATCH", followupPath(id), body = body, timeoutSeconds = 20, session = session, extraHeaders = Api.clientCapsHeaders)
                .getJSONObject("followup"),
        )
    }

    fun steerFollowup(id: String, taskId: String?, session: Api.FollowupSession? = null): Api.Followup {
        val body = JSONObject()
        // task_id is sent only when one is given.
        if (taskId != null) body.put("task_id", taskId)
        return Api.parseFollowup(
            Api.request("POST", "${followupPath(id)}/steer", body = body, timeoutSeconds = 20, session = session, extraHeaders = Api.clientCapsHeaders)
                .getJSONObject("followup"),
        )
    }

    fun reorderFollowups(
        conversationId: String, followupIds: List<String>,
        session: Api.FollowupSession? = null,
    ): List<Api.Followup> {
        // The ids are sent as a JSON array in the order given.
        val payload = Api.request(
            "PUT", "/api/tasks/followups/order",
            body = JSONObject().put("conversation_id", conversationId)
                .put("followup_ids", JSONArray(followupIds)),
            timeoutSeconds = 20, session = session, extraHeaders = Api.clientCapsHeaders,
        )
        // A missing array gives an empty list, and entries that are not objects are skipped. For
        // example, [obj, 5, obj] yields two follow-ups.
        val rows = payload.optJSONArray("followups") ?: JSONArray()
        return (0 until rows.length()).mapNotNull { rows.optJSONObject(it)?.let(Api::parseFollowup) }
    }

    // Follow-up errors may carry the server's follow-up(s) in details.
    fun detailFollowup(e: ApiError): Api.Followup? =
        e.details?.optJSONObject("followup")?.let(Api::parseFollowup)
    fun detailFollowups(e: ApiError): List<Api.Followup> {
        // Returns an empty list when the error has no details or no "followups" array.
        val rows = e.details?.optJSONArray("followups") ?: return emptyList()
        return (0 until rows.length()).mapNotNull { rows.optJSONObject(it)?.let(Api::parseFollowup) }
    }
}
