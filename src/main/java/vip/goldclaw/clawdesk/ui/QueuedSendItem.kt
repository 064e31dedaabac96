package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.FollowupSafety

// Content of one queued send row in the thread's lazy list.
@Composable
internal fun LazyItemScope.QueuedSendItem(index: Int, items: List<AppStore.QueuedSend>, headQueued: Int, store: AppStore) {
  // The index must lie within items, or this lookup throws.
  val send = items[index]
  QueuedBubble(
    text = send.text,
    attachmentCount = send.files.size,
    state = send.state,
    snapshot = send.process,
    statusOverride = FollowupSafety.steerCaption(
      send.state,
      send.supplementMode,
      send.supplementLabel,
    ),
    // Only the head of the queue can be stopped, and only while a reply is streaming.
    onStopAndSend = if (index == headQueued && store.streaming && send.state == "queued") {
      { stopCurrentTurn(store) }
    } else {
      // Rows other than the queued head during streaming get no stop handler.
      null
    },
    stopping = store.stopping,
    busy = send.id in store.followupCancellationIds,
    onKeepLocal = if (send.state in listOf(
        "retained",
        "retained_edit_backup",
      )) {
      { editRetainedFollowup(store, send) }
    } else {
      null
    },
    onVerify = if (send.state == "retained_unknown" && !send.serverId.isNullOrBlank()) {
      { verifyUnknownFollowup(store, send) }
    } else {
      // A server action needs both the "retained_unknown" state and a non-blank serverId; a null
      // or blank id passes no handler.
      null
    },
    onRecall = CancelQueuedSendAction(store, send),
  )
}
