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
import androidx.compose.runtime.setValue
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
fun ChatScreen(store: AppStore) {
    val listState = rememberLazyListState()
    val turnRunning = store.sending || store.recovering
    // 自动滚底（内容变化时）；turn 结束/中断时不跳动，尊重当前位置。
    LaunchedEffect(store.messages.size, store.messages.lastOrNull()?.text, store.messages.lastOrNull()?.streaming, store.reveal.awaitingCaughtUp, turnRunning, store.pendingTaskHints, store.connected) {
        // totalItemsCount includes date headers and the turn-incomplete row, so this is the last
        // LazyColumn item, not the last message. It is -1 on an empty list, which the check below
        // guards.
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        // Re-read when the effect runs. A key change that ends the turn still relaunches the
        // effect, but it then skips the scroll and leaves the user where they are.
        val turnStillRunning = store.sending || store.recovering
        // Content changes outside a turn, such as loading history or a reconnect, never
        // auto-scroll.
        val shouldFollowLatest = lastIndex >= 0 && turnStillRunning
        if (shouldFollowLatest) {
            listState.animateScrollToItem(lastIndex)
        }
    }
    // 输入区接管视口；实际暂停由 LivePageContentLayer 观察键盘是否已挂载。
    LivePageFocusEvent.setInputFocused(store.inputFocused)
    // Clears the focus flag when the screen leaves, so it cannot stay true with no input bar on
    // screen.
    DisposableEffect(Unit) { onDispose { LivePageFocusEvent.setInputFocused(false) } }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The button needs more than 6 messages and more than 3 items past the last visible
            // one. With 20 items and last visible index 15, 20 - 15 = 5, so it shows.
            val showJump = store.messages.size > 6 &&
                listState.layoutInfo.totalItemsCount -
                (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) > 3
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                store.visibleMessages.forEachIndexed { index, message ->
                    val prev = if (index > 0) store.visibleMessages[index - 1] else null
                    val sentDate = dayOf(message.sentAt)
                    // A header appears only when the day differs from the previous visible
                    // message. A message whose sentAt gives no day never gets one. The !! below
                    // holds because showDate implies sentDate is non-null.
                    val showDate = sentDate != null && sentDate != dayOf(prev?.sentAt)
                    if (showDate) {
                        // LazyColumn keys must be unique, and duplicates throw. The "day-" prefix
                        // keeps header keys apart from the message keys used below.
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
                SmallFloatingActionButton(
                    onClick = { store.scrollToken += 1 },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = 8.dp),
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                ) { Text("↓") }
            }
        }
        InputBar(store)
    }
}

@Composable
fun Bubble(msg: ChatMsg, store: AppStore, awaitingAnswer: Boolean = false) {
    // Any role other than "user" renders on the assistant side.
    val isUser = msg.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (isUser) {
            Column(
                modifier = Modifier.padding(start = 40.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.End
            ) {
                if (msg.attachments.isNotEmpty()) {
                    UserAttachments(msg.attachments) { store.setPreview(it) }
                }
                if (msg.text.isNotEmpty()) {
                    UserTextBubble(msg.text)
                }
                msg.usage?.inputCaption?.let { UsageCaption(it, Modifier.padding(end = 4.dp)) }
            }
        } else {
            Column(modifier = Modifier.fillMaxWidth()) {
                // A non-null shown means a partly revealed prefix of the reply. Such a message
                // counts as live even after streaming has stopped.
                val shown = store.reveal.shown(msg)
                val live = msg.streaming || shown != null
                val text = shown ?: msg.text
                val muted = MaterialTheme.colorScheme.onSurfaceVariant
                val marks = if (shown != null) {
                    // Tool marks are trimmed to the revealed length, so none appear beyond the
                    // text shown so far.
                    LiveReplyLayout.visibleMarks(store.liveToolMarks, shown.length)
                } else {
                    store.liveToolMarks
                }
                val processSteps = store.toolSteps
                if (live) {
                    LiveProcessLine(store, msg)
                }
                if (live && processSteps.isNotEmpty()) {
                    LiveOrderedReply(text, marks, muted, shown == null)
                    if (store.recovering) RecoveringHint()
                } else if (text.isNotEmpty() || !live) {
                    if (awaitingAnswer) Text("等待你的回答", color = muted, fontSize = 12.sp)
                    val cardRows = if (live) {
                        emptyList()
                    } else {
                        // The stored process is used first, and empty rows fall through. The
                        // identity check limits in-memory tool steps to that exact last assistant
                        // message instance.
                        msg.process?.let { ProcessLine.cardRows(it.items, true)
                            .takeIf { rows -> rows.isNotEmpty() } }
                        // 无可用 process 时，仅最后一条助手消息用内存中的工具步骤补齐
                            ?: if (msg === store.messages.lastOrNull { it.role == "assistant" }) {
                                ProcessLine.cardRowsFromSteps(processSteps, true)
                            } else {
                                emptyList()
                            }
                    }
                    // A null title means there is no header and no card at all.
                    ProcessLine.title(ProcessLine.calls(cardRows))?.let { title ->
                        var expanded by remember(msg.id) { mutableStateOf(false) }
                        val chev = if (expanded) "⌄" else "›"
                        // 折叠时只显标题，点开后显示过程卡
                        ProcessHeadRow(false, title, null, chev) { expanded = !expanded }
                        if (expanded) ProcessCard(cardRows, msg.id)
                        Spacer(Modifier.height(PROCESS_BODY_GAP))
                    }
                    // 音乐任务：正文含 [[music_task:<uuid>]] 时渲染任务卡
                    val taskId = Regex("\\[\\[music_task:([0-9a-f-]{36})\\]\\]")
                        .find(msg.text)?.groupValues?.get(1)
                    // A task card replaces the body even while the message is live.
                    if (taskId != null) {
                        MusicTaskCard(taskId)
                    } else if (live) {
                        Row(verticalAlignment = Alignment.Bottom) {
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart)
                            { LiveTextRows(text, marks, muted, shown == null) }
                            Spacer(Modifier.width(6.dp))
                            ThinkingDots(true)
                        }
                        if (store.recovering) RecoveringHint()
                    } else {
                        val livePageRef = LivePageCenter.visible(msg.cards.livePage)
                        if (livePageRef != null) {
                            LivePageMessageBody(livePageRef, msg.serverId, msg.sentAt, msg.text, msg.cards.summaryCard) { store.setPreview(it) }
                        } else {
                            // 汇报卡在正文之前
                            msg.cards.summaryCard?.let { card ->
                                SummaryCardView(card, Modifier.padding(bottom = if (msg.text.isBlank()) 0.dp else 12.dp))
                            }
                            // Blank text with a summary card shows the card alone. Blank text
                            // without a card still goes to MarkdownText.
                            if (msg.text.isBlank() && msg.cards.summaryCard != null) {
                                // 纯卡：无正文只出卡
                            } else {
                                MarkdownText(msg.text, sentAt = msg.sentAt, onPreview = { store.setPreview(it) })
                            }
                        }
                    }
                    // 结构化操作卡
                    if (!live && msg.cards.pendingActions.isNotEmpty()) {
                        ActionCards(msg.cards.pendingActions) { store.setPreview(it) }
                    }
                    // 已停止标签（有用时则附上）
                    if (!live && msg.stopped) {
                        val label = msg.stoppedAfterMs?.let { "已停止 · 用时 ${ToolLabels.duration(it)}" } ?: "已停止"
                        Text(label, modifier = Modifier.padding(top = if (msg.text.isBlank()) 0.dp else 6.dp),
                            fontSize = 12.sp, color = muted)
                    }
                    // 音乐任务回复：正文中的文件标记渲染为附件
                    if (taskId != null) {
                        // File markers become attachments only in music task replies.
                        extractFileMarkers(msg.text).forEach { (path, name) ->
                            ChatAttachment(path, name, msg.sentAt) { store.setPreview(it) }
                        }
                    }
                    if (!live) {
                        msg.usage?.outputCaption?.let { caption ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top
                            ) { UsageCaption(caption) }
                        }
                        // 额度用完时显示购买按钮
                        if (isQuotaGuidance(msg.text)) {
                            QuotaPurchaseButton(msg.text)
                        }
                        // 有可复制文本才显示操作
                        if (store.replyPlainText(msg).isNotBlank()) MessageActions(msg, store)
                        // 朗读中断时提示重试
                        if (VoicePlayer.streamErrorKey == msg.id) {
                            Text("朗读中断，请点击重试",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                } else {
                    // The slow-turn hint is suppressed while a stop is in progress.
                    if (!store.stopping) store.turnStartedAt?.let { SlowTurnHint(it) }
                    if (store.recovering) RecoveringHint()
                }
                if (!live) {
                    msg.deliveryReceipt?.let { receipt ->
                        Text(receipt.text, color = muted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
