/*
 * Stateless decision helpers for queued follow-up messages. They map stored and server states to
 * captions and restored states, and they compare server echoes with local copies field by field.
 * They also edit caller-owned lists only after a save callback succeeds. The matchers build on
 * each other: matchingCancellation, matchingRetainedCopy and matchingRetainedCancellation all
 * reuse matchingReceipt and add checks on id, state, text and files.
 */
package vip.goldclaw.clawdesk

internal object FollowupSafety {
    const val STEER_PENDING = "steer_pending"
    const val STEER_CONSUMED = "steer_consumed"
    const val STEER_PENDING_LABEL = "已送达 · 当前步骤完成后处理"
    const val STEER_CONSUMED_LABEL = "已并入本轮"

    fun steerCaption(
        state: String,
        mode: String?,
        label: String?,
    ): String? {
        // Only the "steered" state gets a caption. A non-blank supplied label wins; otherwise any
        // mode other than STEER_CONSUMED, including null, gets the pending label.
        if (state != "steered") return null
        return label?.takeIf { it.isNotBlank() }
            ?: if (mode == STEER_CONSUMED) STEER_CONSUMED_LABEL else STEER_PENDING_LABEL
    }

    /**
     * A null or blank user id yields no owner. Otherwise the base URL and user id are joined by a
     * newline, so one user on two servers gives two different owners.
     */
    fun owner(baseUrl: String, userId: String?): String? =
        userId?.takeIf { it.isNotBlank() }?.let { "$baseUrl\n$it" }

    // Unverified rows and composer restores without a server id keep their stored state.
    fun restoredState(
        state: String?,
        afterTaskId: String?,
        serverId: String?,
    ): String = when {
        state == "retained_unknown" -> state
        state == "restore_composer" && serverId == null -> state
        // Cases are tried in order. For example, "draft" with no server id becomes "held", null
        // with a server id becomes "draft", and "queued" with a server id and an after-task id
        // passes through unchanged.
        serverId == null && (afterTaskId == null || state == null || state == "draft") -> "held"
        state == null -> "draft"
        else -> state
    }

    /**
     * True only for an untasked draft whose waiting turn equals the current one; a null waiting
     * turn never binds, even if the current turn is null too.
     */
    fun bindToTurn(
        waitingTurn: String?,
        currentTurn: String?,
        afterTaskId: String?,
        state: String,
    ): Boolean =
        waitingTurn != null && waitingTurn == currentTurn && afterTaskId == null && state == "draft"

    /**
     * The received id is only checked for being non-blank, not compared with a local id. A null
     * local conversation or after-task id can never equal the received non-null strings.
     */
    fun matchingReceipt(
        client: String,
        conversation: String?,
        after: String?,
        receivedId: String,
        receivedClient: String,
        receivedConversation: String,
        receivedAfter: String,
    ): Boolean =
        receivedId.isNotBlank() &&
            receivedClient == client &&
            receivedConversation == conversation &&
            receivedAfter == after

    fun matchingCancellation(
        id: String?,
        client: String,
        conversation: String?,
        after: String?,
        receivedId: String,
        receivedClient: String,
        receivedConversation: String,
        receivedAfter: String,
        state: String,
    ): Boolean {
        // Adds an exact id match and the "cancelled" state to matchingReceipt; a null id never
        // matches because receivedId is non-null.
        return receivedId == id &&
            state == "cancelled" &&
            matchingReceipt(
                client,
                conversation,
                after,
                receivedId,
                receivedClient,
                receivedConversation,
                receivedAfter,
            )
    }

    /**
     * A null expected owner fails even when the current owner is also null, and any generation
     * change invalidates the session.
     */
    fun verificationSessionMatches(
        expectedGeneration: Int,
        currentGeneration: Int,
        expectedOwner: String?,
        currentOwner: String?,
    ): Boolean = expectedOwner != null && expectedGeneration == currentGeneration && expectedOwner == currentOwner

    fun matchingVerifiedRetained(
        expectedId: String?,
        conversation: String?,
        text: String,
        files: List<String>,
        receivedId: String,
        receivedClient: String,
        receivedConversation: String,
        receivedText: String,
        receivedFiles: List<String>,
        state: String,
        taskId: String?,
    ): Boolean {
        // Rejects early on a missing expected id, an id mismatch or a blank received client. It
        // then needs a non-blank matching conversation, identical text, an identical file list in
        // the same order, the "retained" state and no task id.
        if (expectedId.isNullOrBlank() || receivedId != expectedId || receivedClient.isBlank()) return false
        return !conversation.isNullOrBlank() &&
            conversation == receivedConversation &&
            text == receivedText &&
            files == receivedFiles &&
            state == "retained" &&
            taskId == null
    }

    fun tryStartOnce(inFlight: MutableList<String>, id: String): Boolean {
        // The list is never pruned here, so callers must remove the id when the work ends or later
        // starts keep returning false.
        if (id in inFlight) return false
        inFlight.add(id)
        return true
    }

    fun restoreLiveMessages(
        history: List<ChatMsg>,
        streaming: Boolean,
        activeConversation: String?,
        targetConversation: String,
        user: ChatMsg?,
        reply: ChatMsg?,
    ): List<ChatMsg> {
        // The returned list is the history instance itself unless a stream is active for the
        // target conversation.
        if (!streaming || activeConversation != targetConversation) return history
        val result = history.toMutableList()
        // A message with a task id is appended only if no message of the same role carries that
        // task id; one without a task id is appended unconditionally.
        if (user != null && (user.taskId == null || result.none { it.role == "user" && it.taskId == user.taskId })) {
            result.add(user)
        }
        if (reply != null && (reply.taskId == null || result.none { it.role == "assistant" && it.taskId == reply.taskId })) {
            result.add(reply)
        }
        return result
    }

    fun shouldSubmit(
        state: String,
        conversation: String?,
        afterTaskId: String?,
        serverId: String?,
    ): Boolean =
        serverId == null && conversation != null && afterTaskId != null && state in setOf("draft", "submitting")

    /**
     * The code counts only when no task id came back.
     */
    fun restoreRejectedInput(code: String?, taskId: String?): Boolean =
        code == "FOLLOWUP_QUEUE_PENDING" && taskId == null

    // A fresh steered copy keeps the consumed mark the local copy already had.
    fun mergeSupplement(old: AppStore.QueuedSend, fresh: AppStore.QueuedSend): AppStore.QueuedSend =
        if (
            fresh.state == "steered" &&
            old.supplementMode == STEER_CONSUMED &&
            fresh.supplementMode != STEER_CONSUMED
        ) {
            // The old label is kept when present; otherwise the fixed consumed label is used.
            fresh.copy(
                supplementMode = STEER_CONSUMED,
                supplementLabel = old.supplementLabel ?: STEER_CONSUMED_LABEL,
            )
        } else fresh

    fun markSteerConsumed(
        items: MutableList<AppStore.QueuedSend>,
        followupId: String,
        clientId: String?,
    ): Boolean {
        // The first row matches if its server id equals followupId or its local id equals
        // clientId; a null clientId limits the search to server ids.
        val index = items.indexOfFirst {
            (it.serverId != null && it.serverId == followupId) ||
                (clientId != null && it.id == clientId)
        }
        if (index < 0) return false
        // Only submitting, draft or queued rows turn "steered"; rows in any other state keep that
        // state but still get the consumed mode and label.
        items[index] = items[index].copy(
            state = if (items[index].state in setOf("submitting", "draft", "queued")) "steered" else items[index].state,
            supplementMode = STEER_CONSUMED,
            supplementLabel = STEER_CONSUMED_LABEL,
        )
        return true
    }

    fun mergeRestoredText(restored: String, current: String): String {
        // Blank parts are dropped; two non-blank parts are joined with a blank line, restored
        // first. For example, "a" and "b" give "a\n\nb".
        return when {
            restored.isBlank() -> current
            current.isBlank() -> restored
            else -> "$restored\n\n$current"
        }
    }

    fun sameRecoveryConversation(original: String?, selected: String?): Boolean =
        original != null && original == selected

    fun <T> missingAttachments(
        existingIds: Collection<String>,
        restored: List<T>,
        id: (T) -> String,
    ): List<T> {
        val known = existingIds.toMutableSet()
        // Set.add returns true only for unseen ids, so restored duplicates are dropped as well as
        // known ids. For example, existing {a} with restored [a, b, b] gives [b].
        return restored.filter { known.add(id(it)) }
    }

    fun suppressUnverifiedRow(
        state: String,
        backupId: String?,
        backupConversation: String?,
        rowId: String,
        rowConversation: String,
    ): Boolean = state == "retained_unknown" &&
        backupId != null &&
        backupId == rowId &&
        backupConversation == rowConversation

    fun <T> removeAfterSave(
        items: MutableList<T>,
        index: Int,
        save: (List<T>) -> Boolean,
    ): Boolean {
        // An out-of-range index returns false without calling save. The save sees a copy, and a
        // thrown exception counts as failure, so the caller's list changes only when save returns
        // true.
        if (index !in items.indices) return false
        val next = items.toMutableList().apply { removeAt(index) }
        val saved = runCatching { save(next) }.getOrDefault(false)
        if (saved) items.removeAt(index)
        return saved
    }

    fun <T> replaceAfterSave(
        items: MutableList<T>,
        index: Int,
        replacement: T,
        save: (List<T>) -> Boolean,
    ): Boolean {
        // Follows the same copy-then-save rule as removeAfterSave.
        if (index !in items.indices) return false
        val next = items.toMutableList().apply { set(index, replacement) }
        val saved = runCatching { save(next) }.getOrDefault(false)
        if (saved) items[index] = replacement
        return saved
    }

    fun <T> replaceAndDedupAfterSave(
        items: MutableList<T>,
        index: Int,
        replacement: T,
        duplicate: (T) -> Boolean,
        save: (List<T>) -> Boolean,
    ): Boolean {
        if (index !in items.indices) return false
        val next = items.toMutableList().apply {
            set(index, replacement)
            // Walking from the end keeps smaller positions valid while removing; the replaced
            // position itself is never tested as a duplicate.
            for (item in indices.reversed()) {
                if (item != index && duplicate(this[item])) removeAt(item)
            }
        }
        val saved = runCatching { save(next) }.getOrDefault(false)
        // Only after a successful save is the caller's list replaced wholesale by the deduplicated
        // copy.
        if (saved) {
            items.clear()
            items.addAll(next)
        }
        return saved
    }

    /**
     * Like restoreRejectedInput, these codes count only without a task id.
     */
    fun savedOnServer(code: String?, taskId: String?): Boolean =
        code == "FOLLOWUP_QUEUE_PENDING_SAVED" && taskId == null

    fun saveResultUnknown(code: String?, taskId: String?): Boolean =
        code == "FOLLOWUP_QUEUE_PENDING_UNKNOWN" && taskId == null

    fun matchingRetainedCopy(
        id: String,
        client: String,
        conversation: String?,
        after: String?,
        text: String,
        files: List<String>,
        receivedId: String,
        receivedClient: String,
        receivedConversation: String,
        receivedAfter: String,
        receivedText: String,
        receivedFiles: List<String>,
    ): Boolean = id == receivedId &&
        matchingReceipt(client, conversation, after, receivedId, receivedClient, receivedConversation, receivedAfter) &&
        text == receivedText &&
        files == receivedFiles

    fun matchingRetainedCancellation(
        id: String,
        client: String,
        conversation: String?,
        after: String?,
        text: String,
        files: List<String>,
        receivedId: String,
        receivedClient: String,
        receivedConversation: String,
        receivedAfter: String,
        receivedText: String,
        receivedFiles: List<String>,
        state: String,
    ): Boolean {
        // Compared with matchingCancellation, this also needs identical text and an identical
        // ordered file list.
        return matchingCancellation(
            id,
            client,
            conversation,
            after,
            receivedId,
            receivedClient,
            receivedConversation,
            receivedAfter,
            state,
        ) && text == receivedText && files == receivedFiles
    }
}
