package vip.goldclaw.clawdesk.task

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks running tasks until one final notification outcome is decided, and remembers recently
 * settled ids so they are not tracked again.
 */
class TaskCompletionTracker(raw: String? = null) {
    enum class Outcome { Success, OptionalSuccess, Failure, NeedsAnswer, Silent }
    data class Pending(
        val session: String,
        val taskId: String,
        val conversationId: String,
        val agentName: String,
        val startedAt: Long,
        val notifiedQuestionId: String? = null,
        val optionalCompletionNotified: Boolean = false
    )

    // Restored from the encoded store so a terminal job is not notified a
    // second time. A corrupt store empties the tracker.
    val pending = linkedMapOf<String, Pending>()
    private val settled = linkedSetOf<String>()

    init {
        /**
         * Any missing key or wrong type drops the whole store, including entries already read.
         */
        runCatching {
            val obj = JSONObject(raw ?: "{}")
            val plans = obj.optJSONArray("pending") ?: JSONArray()
            for (i in 0 until plans.length()) {
                val p = plans.getJSONObject(i)
                // A missing question key is restored as null, which is how encode() writes a null
                // id.
                val item = Pending(
                    p.getString("session"), p.getString("task"),
                    p.getString("conversation"), p.getString("agent"),
                    p.getLong("started"),
                    p.optString("question").ifEmpty { null },
                    p.optBoolean("optionalDone", false)
                )
                pending[item.taskId] = item
            }
            val doneIds = obj.optJSONArray("settled") ?: JSONArray()
            for (i in 0 until doneIds.length()) settled += doneIds.getString(i)
        }.onFailure {
            pending.clear()
            settled.clear()
        }
    }

    fun track(task: Pending) {
        if (task.taskId in settled) return
        // Keep the first entry for a taskId; later changes to an entry go
        // through settle()/copy().
        pending.putIfAbsent(task.taskId, task)
    }

    fun settle(
        taskId: String,
        session: String?,
        status: String,
        errorCode: String?,
        logicalWorkState: String? = null,
        logicalQuestionId: String? = null,
        logicalContinued: Boolean? = null
    ): Outcome? {
        // Unknown or already settled ids yield no outcome.
        val task = pending[taskId] ?: return null
        // A task may only be settled from the session that tracked it.
        if (task.session != session) {
            // Drop the entry from the other session so it can never be
            // settled later.
            pending.remove(taskId)
            return null
        }
        // An unknown work state decides nothing and keeps the entry.
        if (logicalWorkState == "unknown") return null
        val terminal = status in listOf("succeeded", "failed", "blocked", "cancelled", "canceled")
        if (terminal && status == "succeeded" &&
            logicalWorkState == "optional_question_open"
        ) {
            if (task.optionalCompletionNotified) return null
            // Remember that the optional completion was already announced.
            pending[taskId] = task.copy(optionalCompletionNotified = true)
            return Outcome.OptionalSuccess
        }
        if (terminal && status == "succeeded" &&
            logicalWorkState == "waiting_user"
        ) {
            // Without a question id the task id stands in, so one wait is announced once.
            val qid = logicalQuestionId ?: "legacy-$taskId"
            // The same question is not announced twice; a new question id is announced again.
            if (task.notifiedQuestionId == qid) return null
            pending[taskId] = task.copy(
                notifiedQuestionId = qid
            )
            return Outcome.NeedsAnswer
        }
        if (terminal && status == "succeeded" &&
            logicalWorkState in listOf("answer_received", "needs_attention")
        ) {
            // The job is still running; keep the entry so a later success
            // or failure can settle it.
            return null
        }
        // Branch order matters: a succeeded job whose work was cancelled is silent, and
        // TASK_STOPPED failures are silent. Any other status returns null and keeps the entry.
        val outcomeVal = when {
            terminal && status == "succeeded" && logicalWorkState == "cancelled" -> Outcome.Silent
            status == "failed" -> if (errorCode == "TASK_STOPPED") Outcome.Silent else Outcome.Failure
            status in listOf("canceled", "blocked", "cancelled") -> Outcome.Silent
            status == "succeeded" &&
                logicalWorkState == "failed" -> Outcome.Failure
            status == "succeeded" -> when {
                // An optional completion already announced with no continued work ends silently
                // instead of announcing again.
                logicalContinued == false && task.optionalCompletionNotified -> Outcome.Silent
                else -> Outcome.Success
            }
            else -> return null
        }
        pending.remove(taskId)
        settled += taskId
        // Oldest ids are evicted first. With 256 settled, settling one more drops the earliest,
        // which track() would then accept again.
        while (settled.size > 256) settled.remove(settled.first())
        return outcomeVal
    }

    /**
     * Drops pending entries from other sessions; settled ids are kept.
     */
    fun retainSession(session: String?) =
        pending.entries.removeAll { it.value.session != session }

    /**
     * Written in the shape init reads back.
     */
    fun encode(): String = JSONObject()
        .put("pending", JSONArray(pending.values.map {
            JSONObject().put("session", it.session).put("task", it.taskId)
                .put("conversation", it.conversationId).put("agent", it.agentName)
                .put("started", it.startedAt)
                .put("question", it.notifiedQuestionId)
                .put("optionalDone", it.optionalCompletionNotified)
        }))
        .put("settled", JSONArray(settled.toList())).toString()

    companion object {
        // No notification for the conversation the user is currently looking at.
        fun shouldNotify(appVisible: Boolean, visibleConversation: String?, conversationId: String) =
            !appVisible || visibleConversation != conversationId

        // A notification opens only while its session is still the current one.
        fun canOpen(notificationSession: String?, currentSession: String?) =
            !notificationSession.isNullOrBlank() && notificationSession == currentSession
    }
}
