/*
 * Composable pieces for a chat thread. They cover the user's bubble and attachments, the live
 * status line and the folded and expanded views of a turn's tool process, the action row under a
 * reply, a live-page card, the time separators and the AI notice, along with text helpers that
 * find file markers and quota messages. Much of the live state is read straight from AppStore: the
 * tool steps, the turn start time, the stopping flag and the live thinking. Feedback and report do
 * not act directly; they set a sheet in LocalChatSheetHost. Each link or intent is started inside
 * runCatching, so a failure to open is dropped.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.ChatMsg
import vip.goldclaw.clawdesk.MsgAttachment
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.cards.LivePageRef
import vip.goldclaw.clawdesk.cards.SummaryCard

/** Gap between the folded process header and the reply body. */
val PROCESS_BODY_GAP: Dp = 8.dp

/** 文件卡标记：`![名称](clawdesk-file:<id>)`。 */
internal val FILE_MARKER = Regex("!\\[([^\\]]*)\\]\\(clawdesk-file:([^)\\s]+)\\)")

/** 正文中的文件标记，按出现顺序给出 (名称, 文件 id)。 */
fun extractFileMarkers(text: String): List<Pair<String, String>> =
    FILE_MARKER.findAll(text).map { it.groupValues[1].ifBlank { "文件" } to it.groupValues[2] }.toList()

/** 回复是否是额度用尽的引导语。 */
fun isQuotaGuidance(text: String): Boolean =
    text.contains("额度已用尽") || text.contains("额度不足") || text.contains("算力已用完")

/** 额度用完时的购买入口；提到加油包/充值时直接跳到充值区。 */
@Composable
fun QuotaPurchaseButton(text: String) {
    // The purchase entry shows the same label for every quota message. Only the part of the page
    // it opens depends on the message text.
    ClawButton(
        onClick = { PurchaseNav.open(focusTopup = text.contains("加油包") || text.contains("充值")) },
        modifier = Modifier.padding(top = 8.dp),
    ) { Text("升级套餐", fontSize = 14.sp) }
}

/** 用户文字气泡。 */
@Composable
fun UserTextBubble(text: String) {
    val c = Claw.colors
    // The bubble is at most 300 dp wide and tinted with the primary colour at 14 % alpha.
    Box(
        Modifier
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
    ) {
        // The selection container lets the user select and copy part of the message.
        SelectionContainer {
            // The font size follows the chat font scale set through LocalChatFontScale.
            Text(
                text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = c.ink,
                fontSize = 17.sp * LocalChatFontScale.current,
            )
        }
    }
}

/** 用户消息里的图片与文件。 */
@Composable
internal fun UserAttachments(attachments: List<MsgAttachment>, onOpen: (PreviewFile) -> Unit) {
    // Attachments are aligned to the end side, under the user's own bubble.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
        attachments.forEach { a ->
            val fileId = a.fileId
            // An attachment with a file id becomes a file card. Those without one fall back to a
            // tappable name that opens the file through its remote path.
            if (fileId != null) {
                ChatAttachment(a.name, fileId, null, onOpen)
            } else {
                // An attachment with neither a file id nor a remote path draws nothing.
                // return@forEach skips only that attachment.
                if (a.remotePath == null) return@forEach
                val context = LocalContext.current
                val scope = rememberCoroutineScope()
                // The busy and error states are remembered per attachment, so a different
                // attachment starts idle and without an error.
                val busy = remember(a) { mutableStateOf(false) }
                val error = remember(a) { mutableStateOf("") }
                Text(
                    a.name,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(enabled = !busy.value) {
                            // Busy is set and the old error cleared before the launch.
                            // openUserFile is given the same two states along with the callback.
                            busy.value = true; error.value = ""
                            scope.launch { openUserFile(context, a, busy, onOpen, error) }
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
                // The error text appears under the name only when it is non-empty.
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
        }
    }
}

/** 用量小字（如「输入 1.2k tokens」）。 */
@Composable
fun UsageCaption(caption: String, modifier: Modifier = Modifier) {
    Text(caption, modifier = modifier, color = Claw.colors.ink3, fontSize = 11.sp)
}

/** 正在回复时的三个跳动点。 */
@Composable
fun ThinkingDots(active: Boolean) {
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    // All three dots share one infinite transition.
    val transition = rememberInfiniteTransition(label = "thinkingDots")
    Row(Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each dot starts 200 ms after the one before (0, 200 and 400 ms). Each fades from 0.25 to
        // 1 over 600 ms and back, which makes the wave.
        repeat(3) { i ->
            val a by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(600, delayMillis = i * 200), RepeatMode.Reverse),
                label = "dot$i",
            )
            // Inactive dots are held at 0.25, the animation's low value, so they stay dim while
            // the transition keeps running.
            Box(Modifier.size(6.dp).alpha(if (active) a else 0.25f).clip(CircleShape).background(color))
        }
    }
}

/** 回合进行中的状态行：正在用的工具、思考姿态或已做的步骤，附计时。 */
@Composable
fun LiveProcessLine(store: AppStore, msg: ChatMsg) {
    // A one-second ticker that drives the elapsed time. It restarts when the message id changes
    // and is cancelled when the line leaves composition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(msg.id) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    val steps = store.toolSteps
    // The step shown as running is the last one that is not done. A finished step earlier in the
    // list does not matter.
    val running = steps.lastOrNull { !it.done }
    // With no turn start time, the elapsed time is 0.
    val elapsed = now - (store.turnStartedAt ?: now)
    val line = ProcessLine.liveStatus(
        store.stopping,
        running?.name,
        running?.let { ProcessLine.humanDetail(it.name, it.detail) } ?: "",
        steps.map { it.name },
        ProcessLine.thinkingNow(store.liveThinking),
        elapsed,
    )
    // The timer suffix appears only from one second on. At 800 ms the status stands alone; at 2500
    // ms it becomes the status plus " · " and ProcessLine.seconds(2500).
    val label = if (elapsed >= 1000) "$line · ${ProcessLine.seconds(elapsed)}" else line
    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
}

/** 过程折叠行：标题 + 右侧箭头，点按展开或收起。 */
@Composable
fun ProcessHeadRow(live: Boolean, title: String, trailing: String?, chevron: String, onClick: () -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Clipping before clickable keeps the press ripple inside the rounded shape.
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets a long title shrink and end in an ellipsis. The trailing
        // text and chevron stay visible and are not pushed to the far edge.
        Text(
            title,
            color = muted,
            fontSize = 13.sp,
            fontWeight = if (live) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        trailing?.let { Text("  $it", color = muted, fontSize = 12.sp) }
        Text(" $chevron", color = muted, fontSize = 13.sp)
    }
}

/** 展开后的过程卡：旁白与每一步工具，有结果的一步可再展开。 */
@Composable
fun ProcessCard(rows: List<ProcessLine.CardRow>, key: String) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val uri = LocalUriHandler.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The index, together with key, identifies each row's expanded state.
        rows.forEachIndexed { index, row ->
            when (row) {
                is ProcessLine.NarrationRow -> Text(row.text, color = muted, fontSize = 13.sp)
                is ProcessLine.ToolRow -> {
                    // The open state is remembered per card key and row index, so each row folds
                    // on its own. A card with a new key starts folded again.
                    var open by remember(key, index) { mutableStateOf(false) }
                    // Only expandable rows react to taps.
                    Row(
                        if (row.expandable) Modifier.clickable { open = !open } else Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Blank parts are dropped before joining, so a row with content "" shows
                        // just its action text and no trailing space.
                        Text(
                            listOf(row.actionText, row.content).filter { it.isNotBlank() }.joinToString(" "),
                            color = muted,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (row.expandable) Text(if (open) "  收起" else "  详情", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                    }
                    if (open) {
                        Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            // A result list shows one line per result. Each result falls back to
                            // its domain when the title is blank and is tappable only when
                            // ProcessLine.openable accepts its URL.
                            if (row.showsResultList) {
                                row.results.forEach { r ->
                                    Text(
                                        r.title.ifBlank { r.domain },
                                        color = if (ProcessLine.openable(r.url)) MaterialTheme.colorScheme.primary else muted,
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.clickable(enabled = ProcessLine.openable(r.url)) { runCatching { uri.openUri(r.url) } },
                                    )
                                }
                            } else {
                                // Without a result list, the raw result text is shown in full.
                                Text(row.result, color = muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 回复下方的操作：复制、朗读、分享、反馈、举报。 */
@Composable
fun MessageActions(msg: ChatMsg, store: AppStore) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val sheetHost = LocalChatSheetHost.current
    // The same plain text feeds copy, share, feedback and report.
    val text = store.replyPlainText(msg)
    // This remembered flag, keyed by the message id, drives the copy button's confirmation state.
    val copied = remember(msg.id) { mutableStateOf(false) }
    // When the flag turns true, the effect waits 1.5 s and then resets it. A new copy after the
    // reset restarts the timer.
    LaunchedEffect(copied.value) { if (copied.value) { delay(1500); copied.value = false } }
    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.height(32.dp).clip(CircleShape).clickable {
                clipboard.setText(AnnotatedString(text))
                copied.value = true
            }.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { with(CopyButtonContent(Claw.colors, copied)) { Content() } }
        // Speaking is handed to the store by message id.
        MessageActionIcon(Icons.AutoMirrored.Outlined.VolumeUp, "朗读") { store.speakMessage(msg.id) }
        MessageActionIcon(Icons.Outlined.Share, "分享") {
            // A plain-text ACTION_SEND shown through the system chooser. FLAG_ACTIVITY_NEW_TASK
            // lets startActivity work even when the context is not an Activity.
            val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_TEXT, text)
            }
            runCatching { context.startActivity(android.content.Intent.createChooser(send, "分享").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        // With no sheet host provided, these taps do nothing.
        MessageActionIcon(Icons.Outlined.ThumbDown, "反馈") { sheetHost?.value = ChatSheet.Feedback(text) }
        MessageActionIcon(Icons.Outlined.Flag, "举报") { sheetHost?.value = ChatSheet.Report(text) }
    }
}

/**
 * A 32 dp round tap target with a 17 dp icon. The label doubles as the icon's accessibility
 * description.
 */
@Composable
private fun MessageActionIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(32.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = label, tint = Claw.colors.ink3, modifier = Modifier.size(17.dp)) }
}

/** 消息里的实时页面卡：结论与指标，点按打开实时页面。 */
@Composable
internal fun LivePageMessageBody(
    ref: LivePageRef,
    serverId: String?,
    sentAt: Long,
    text: String,
    summaryCard: SummaryCard?,
    onPreview: (PreviewFile) -> Unit,
) {
    val c = Claw.colors
    // LivePageCenter.effective gives the page state the card draws from the stored reference.
    val page = LivePageCenter.effective(ref)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The whole card is one tap target that opens the live page.
        CardSurface(Modifier.fillMaxWidth().clickable(onClick = OpenLivePageAction(page))) {
            // Below the title row come the state text (or else the schedule text), the page's
            // conclusion (or else the summary card's) and the metrics. Each of these lines is
            // skipped when its value is null or, for the metrics, empty.
            Column(Modifier.padding(start = 16.dp, top = 13.dp, end = 16.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(page.title, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A small badge dot marks a page with unseen updates.
                    if (page.hasUnseen) Box(Modifier.size(7.dp).clip(CircleShape).background(c.badge))
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "打开", tint = c.ink3, modifier = Modifier.size(18.dp))
                }
                (page.stateText ?: page.scheduleText)?.let { Text(it, color = c.ink3, fontSize = 12.sp) }
                (page.conclusion ?: summaryCard?.conclusion)?.let { Text(it, color = c.ink2, fontSize = 14.sp) }
                // The metrics go in as label/value pairs, scaled with the chat font.
                if (page.metrics.isNotEmpty()) MetricRow(page.metrics.map { it.label to it.value }, LocalChatFontScale.current)
            }
        }
        // 正文是实时页面的文字版；卡片之外仍可阅读与打开其中的文件
        if (text.isNotBlank()) MarkdownText(text, sentAt = sentAt, onPreview = onPreview)
    }
}

/** 消息之间的时间分隔：居中的小字时间。 */
@Composable
fun TimeSeparator(sentAt: Long) {
    // ChatTime.label turns the send time into the separator text.
    Text(
        vip.goldclaw.clawdesk.ChatTime.label(sentAt),
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        color = Claw.colors.ink3,
        fontSize = 12.sp,
    )
}

/** 页脚提示：内容由 AI 生成。 */
@Composable
fun AiGeneratedNotice(modifier: Modifier = Modifier) {
    // The notice fills the width and is centred, at the smallest text size in the chat.
    Text(
        "内容由 AI 生成,请仔细甄别",
        modifier = modifier.fillMaxWidth(),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        color = Claw.colors.ink3,
        fontSize = 11.sp,
    )
}
