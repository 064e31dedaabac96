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
    processTimeline = send.process,
    activationCaption = FollowupSafety.steerCaption(
      send.state,
      send.supplementMode,
      send.supplementLabel,
    ),
    // Only the head of the queue can be stopped, and only while a reply is streaming.
    onStop = if (index == headQueued && store.streaming && send.state == "queued") {
      { cancelQueued(store) }
    } else {
      // Rows other than the queued head during streaming get no stop handler.
      null
    },
    stopping = store.stopping,
    stopRequested = send.id in store.followupCancellationIds,
    onRetainedAction = if (send.state in listOf(
        "retained",
        "retained_edit_backup",
      )) {
      { retainedAction(store, send) }
    } else {
      null
    },
    onServerAction = if (send.state == "retained_unknown" && !send.serverId.isNullOrBlank()) {
      { serverAction(store, send) }
    } else {
      // A server action needs both the "retained_unknown" state and a non-blank serverId; a null
      // or blank id passes no handler.
      null
    },
    onRemove = { removeQueued(store, send) },
  )
}
