/*
 * Renders the chat pane from an AppStore: a lazy list of visible messages, a centered date row
 * where the day changes, an optional incomplete-turn notice, a jump-to-bottom button and the input
 * bar underneath. Auto-scroll is keyed on the message count, the last message's text and streaming
 * flag, and connection and turn state, but it only scrolls while a send or recovery is running.
 * Input focus is copied into LivePageFocusEvent on each recomposition and reset to false when the
 * screen leaves composition.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.ChatMsg
import vip.goldclaw.clawdesk.ToolLabels
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.voice.VoicePlayer

/** 聊天区：气泡列表（按日期分组）+ 正在输入 + 输入框。 */
@Composable
private fun ChatScreen(store: AppStore) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Used only as an effect key, so the effect reruns whenever sending or recovering toggles.
    val turnRunning = store.sending || store.recovering
    // 自动滚底（内容变化时）；turn 结束/中断时不跳动，尊重当前位置。
    LaunchedEffect(store.messages.size, store.messages.lastOrNull()?.text, store.messages.lastOrNull()?.streaming, store.reveal.awaitingCaughtUp, turnRunning, store.pendingTaskHints, store.connected) {
        // Counts every list row, including date rows and the notice, so the scroll lands on the
        // very last row; an empty list gives -1.
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        // Read again inside the effect, so the rerun triggered when a turn ends scrolls nothing
        // and the user's position is kept.
        val turnStillRunning = store.sending || store.recovering
        val shouldFollowLatest = lastIndex >= 0 && turnStillRunning
        if (shouldFollowLatest) {
            listState.animateScrollToItem(lastIndex)
        }
    }
    // 输入区接管视口；实际暂停由 LivePageContentLayer 观察键盘是否已挂载。
    LivePageFocusEvent.setInputFocused(store.inputFocused)
    // Keyed on Unit, so this runs only once, on leaving composition, and the focus flag does not
    // stay set after the screen is gone.
    DisposableEffect(Unit) { onDispose { LivePageFocusEvent.setInputFocused(false) } }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The button needs more than 6 messages and more than 3 rows below the last visible
            // one; with 20 rows, last visible index 15 gives 5 and shows it, while index 17 gives
            // 3 and hides it.
            val showJump = store.messages.size > 6 &&
                listState.layoutInfo.totalItemsCount -
                (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) > 3
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                store.visibleMessages.forEachIndexed { index, message ->
                    val prev = if (index > 0) store.visibleMessages[index - 1] else null
                    val sentDate = dayOf(message.sentAt)
                    // A date row appears only for a message with a day that differs from the
                    // previous message's day.
                    val showDate = sentDate != null && sentDate != dayOf(prev?.sentAt)
                    if (showDate) {
                        // The "day-" prefix keeps these keys apart from the message id keys used
                        // for the bubbles.
                        item(key = "day-${message.id}") {
                            Text(
                                dateLabel(sentDate!!),
                                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                textAlign = TextAlign.Center,
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    item(key = message.id) { Bubble(message, store, false) }
                }
                // Appended after all messages, so it is always the last row and the scroll-to-last
                // targets it.
                if (store.turnIncomplete) {
                    item(key = "turn-incomplete") {
                        Text(
                            "该轮回复尚未生成，请重新发送",
                            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                            textAlign = TextAlign.Center,
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            if (showJump) {
                // onClick is not suspending, so it bumps scrollToken and launches the scroll in
                // the remembered composition scope.
                SmallFloatingActionButton(
                    onClick = {
                        store.scrollToken += 1
                        scope.launch { listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1) }
                    },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = 8.dp),
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                ) { Text("↓") }
            }
        }
        // The weighted Box above takes all remaining height, which pins the input bar to the
        // bottom.
        InputBar(store)
    }
}
