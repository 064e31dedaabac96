/*
 * Keeps the store's follow-up queue in step with the server for as long as the auth generation
 * passed in still matches and a login remains. Each pass first submits the queued rows that
 * FollowupSafety allows, saving a "submitting" state before each request and merging a matching
 * receipt back in. It then fetches the server listing for every conversation named by a queued
 * row, the open conversation or the watched set, and folds server rows into the local queue by
 * clientId. After every suspending call the generation and owner are checked again, so results are
 * not written after a logout or an owner change. Passes repeat after a wake signal or a
 * three-second timeout.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/** Submits pending follow-ups, reconciles each relevant conversation, then waits up to 3 s. */
internal suspend fun startFollowupPolling(store: AppStore, generation: Int) {
  while (true) {
    // Apart from a missing owner or session, this is the loop's only way out, so it ends on the
    // first pass after the auth generation changes or the user logs out.
    if (generation != store.authGeneration || !Api.isLoggedIn()) return
    val owner = store.followupOwner ?: return
    val session = Api.captureFollowupSession() ?: return

    // ── flush pending sends ──
    val sendSnapshot = store.queuedSends.filter {
      FollowupSafety.shouldSubmit(it.state, it.conversationId, it.afterTaskId, it.serverId)
    }
    for (queued in sendSnapshot) {
      val idx = store.queuedSends.indexOfFirst { it.id == queued.id }
      if (idx < 0) continue
      val send = store.queuedSends[idx]
      // The current row may have changed since the snapshot was taken, so the submit check is run
      // again on it.
      if (!FollowupSafety.shouldSubmit(send.state, send.conversationId, send.afterTaskId, send.serverId)) continue
      store.queuedSends[idx] = send.copy(state = "submitting")
      // The "submitting" state is saved before any request goes out; if saving fails, the row is
      // put back and skipped, so nothing is sent without being recorded.
      if (!store.persistFollowups()) {
        store.queuedSends[idx] = send
        store.loadError = "补充消息无法保存，请稍后重试"
        continue
      }
      val result = withContext(Dispatchers.IO) { sendFollowup(send, session) }
      // Returning here drops the result, because the queue now belongs to another login or owner.
      if (generation != store.authGeneration || owner != store.followupOwner) return
      val stillThere = store.queuedSends.indexOfFirst { it.id == send.id }
      // A row removed while the request ran is skipped, and its result is ignored.
      if (stillThere < 0) continue
      result.onSuccess { r ->
        if (!FollowupSafety.matchingReceipt(
            send.id,
            send.conversationId,
            send.afterTaskId,
            r.id,
            r.clientId,
            r.conversationId,
            r.afterTaskId,
          )
        ) {
          // On a mismatched receipt the row keeps its "submitting" state and only the error is
          // shown.
          store.loadError = "服务端回执不匹配，补充消息仍待确认"
          return@onSuccess
        }
        // The merge starts from the current row rather than from send, so local changes made
        // during the request are kept.
        val cur = store.queuedSends[stillThere]
        // merge the server receipt into the row at its current position
        store.queuedSends[stillThere] =
          FollowupSafety.mergeSupplement(
            cur,
            cur.copy(
              serverId = r.id,
              state = r.state,
              taskId = r.taskId,
              supplementMode = r.supplementMode,
              supplementLabel = r.supplementLabel,
              updatedAt = r.updatedAt,
            ),
          )
        store.persistFollowups()
      }
      (result.exceptionOrNull() as? ApiError)?.let { e ->
        if (e.status in 400..499 && e.status != 408 && e.status != 429) {
          val c = store.queuedSends[stillThere]
          store.queuedSends[stillThere] = c.copy(state = if (e.status == 409) "conflict" else "rejected")
          store.persistFollowups()
          store.loadError = e.message
        }
      }
    }

    // ── reconcile each relevant conversation ────────────────
    val convos = (store.queuedSends.mapNotNull { it.conversationId } +
                  listOfNotNull(store.conversationId) +
                  store.followupWatchedConversations).distinct()
    for (convo in convos) {
      val listing = withContext(Dispatchers.IO) { fetchFollowupList(convo, session) }
      if (generation != store.authGeneration || owner != store.followupOwner) return
      if (convo == store.conversationId) store.queueSynced = listing != null
      if (listing == null) continue                 // one failed conv must not poison the rest
      val items = listing.items
      store.noteFollowupQueue(convo, listing.queue)
      var serverMissing = false
      for (f in items) {
        // A server row is skipped when any local row asks, through suppressUnverifiedRow, for it
        // to be hidden.
        if (store.queuedSends.any {
            FollowupSafety.suppressUnverifiedRow(
              it.state,
              it.serverId,
              it.conversationId,
              f.id,
              convo,
            )
          }
        ) continue
        val existingIdx = store.queuedSends.indexOfFirst { it.id == f.clientId }
        if (existingIdx >= 0 && store.queuedSends[existingIdx].state == "restore_composer") continue
        // terminal rows leave the local queue; a completed one triggers a reload
        if (f.state in listOf("completed", "cancelled")) {
          if (existingIdx >= 0) {
            if (f.state == "cancelled" && store.queuedSends[existingIdx].state == "retained_edit_backup") {
              store.completeRetainedEdit(f.clientId, f)
              continue
            }
            val removalMessage =
              if (f.state == "cancelled") "服务器已撤回，但本地清理未保存，请重试" else "任务已完成，但本地状态未保存，请重试"
            store.removeQueuedAfterSaving(
              f.clientId,
              if (f.state == "cancelled") "cancelled_pending_cleanup" else "completed_pending_cleanup",
              removalMessage,
            )
            // Only a completion flags a reload, so the open conversation can show the finished
            // task.
            if (f.state == "completed") serverMissing = true
          }
          continue
        }
        if (f.state == "failed" && existingIdx >= 0 &&
            store.queuedSends[existingIdx].state == "acknowledged_failed") continue
        // A failure not yet seen locally also flags a reload.
        if (f.state == "failed" && existingIdx >= 0 &&
            store.queuedSends[existingIdx].state != "failed") serverMissing = true
        if (existingIdx >= 0 &&
            store.queuedSends[existingIdx].state == "retained_edit_backup") {
          val backup = store.queuedSends[existingIdx]
          val backupServerId = backup.serverId
          // A retained edit backup is never overwritten from the server; it is only compared, and
          // a mismatch raises a warning.
          if (backupServerId != null &&
              FollowupSafety.matchingRetainedCopy(
                id = backupServerId,
                client = backup.id,
                conversation = backup.conversationId,
                after = backup.afterTaskId,
                text = backup.text,
                files = backup.files.map { it.id },
                receivedId = f.id,
                receivedClient = f.clientId,
                receivedConversation = f.conversationId,
                receivedAfter = f.afterTaskId,
                receivedText = f.message,
                receivedFiles = f.fileIds,
              )) {
            // The server already hosts the exact saved copy.
            continue
          }
          // A hidden command survived while the server has diverged or vanished.
          store.loadError = "服务器内容与本地备份不一致，已保留备份，请勿重复提交。"
          continue
        }
        // When a server row has no local match, its file ids become placeholder UploadedFile
        // entries with a fixed name and a null size.
        val sendFiles = if (existingIdx >= 0) store.queuedSends[existingIdx].files else
          f.fileIds.map { Api.UploadedFile(id = it, name = "附件", sizeBytes = null) }
        // The server listing carries no process snapshot, so the one already held locally is kept.
        val previousProcess = if (existingIdx >= 0) store.queuedSends[existingIdx].process else null
        val nextSend = AppStore.QueuedSend(
          text = f.message, files = sendFiles,
          conversationId = f.conversationId, id = f.clientId,
          afterTaskId = f.afterTaskId, serverId = f.id, state = f.state,
          taskId = f.taskId, process = previousProcess,
          supplementMode = f.supplementMode, supplementLabel = f.supplementLabel,
          queueRank = f.queueRank, steerReturned = f.steerReturned, updatedAt = f.updatedAt,
        )
        val mergedNextSend =
          if (existingIdx >= 0) {
            FollowupSafety.mergeSupplement(store.queuedSends[existingIdx], nextSend)
          } else {
            nextSend
          }
        if (existingIdx >= 0) store.queuedSends[existingIdx] = mergedNextSend
        else store.queuedSends.add(mergedNextSend)
        if (f.state == "running" && f.taskId != null && convo == store.conversationId) {
          // running follow-ups carry a taskId; read its status for the process snapshot
          val status = withContext(Dispatchers.IO) { fetchTaskDetail(f, session) }
          // The index is looked up again after the suspension, and the process is stored only if
          // the login, owner and row all survived.
          val idx2 = store.queuedSends.indexOfFirst { it.id == f.clientId }
          if (generation == store.authGeneration && owner == store.followupOwner &&
              idx2 >= 0 && status?.process != null) {
            store.queuedSends[idx2] = store.queuedSends[idx2].copy(process = status.process)
          }
        }
      }
      // The queue is saved once per conversation, after all of its rows have been merged.
      store.persistFollowups()
      if (convo == store.conversationId) store.checkQueueEditingLost()
      // The reload is skipped while a response is streaming.
      if (serverMissing && convo == store.conversationId && !store.streaming) {
        store.openConversation(convo)
      }
    }
    // wait for a queue refresh signal, at most three seconds
    withTimeoutOrNull(3_000) { store.waitForFollowupWake() }
  }
}
