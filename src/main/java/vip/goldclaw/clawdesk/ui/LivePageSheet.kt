/*
 * Shows one live page in a bottom sheet whenever LivePageCenter.presentedPageId is set; all data
 * comes from LivePageCenter's maps keyed by that id. Loaded detail content wins over the cached
 * summary. Without detail content the sheet shows a loading line, or the summary conclusion with
 * an error and a retry. The bottom row pins, archives, or closes the sheet and hands the page's
 * conversation id to onOpenConversation.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.cards.LivePageCenter

/**
 * 实时页面的底部弹层：[LivePageCenter.presentedPageId] 非空时弹出，
 * 显示结论、指标、分节与正文；可置顶、归档，或回到生成它的对话。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LivePageSheet(onOpenConversation: (String) -> Unit, onPreview: (PreviewFile) -> Unit) {
    // With no presented page the sheet is not composed at all; LivePageCenter.close() from
    // onDismissRequest is what takes it away.
    val id = LivePageCenter.presentedPageId ?: return
    val c = Claw.colors
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val detail = LivePageCenter.details[id]
    // The title and action buttons use the detail's summary when loaded, otherwise
    // LivePageCenter.latest(id), so they can show before the detail arrives.
    val summary = detail?.summary ?: LivePageCenter.latest(id)
    ModalBottomSheet(onDismissRequest = { LivePageCenter.close() }, sheetState = sheetState, containerColor = c.elevated) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(summary?.title ?: "实时页面", fontSize = 19.sp, fontWeight = FontWeight.SemiBold, color = c.ink)
            // stateText is preferred over scheduleText, and a data-as-of line is added only when
            // detail content carries dataAsOf; each non-null entry becomes one small line.
            listOfNotNull(summary?.stateText ?: summary?.scheduleText, detail?.content?.dataAsOf?.let { "数据截至 $it" })
                .forEach { Text(it, fontSize = 12.sp, color = c.ink3) }
            LivePageCenter.notices[id]?.let { Text(it, fontSize = 13.sp, color = c.ink2) }
            val content = detail?.content
            // The branches are checked in order: loaded content first, then an in-flight load,
            // then the fallback that can show an error.
            when {
                content != null -> {
                    Text(content.conclusion, fontSize = 16.sp, color = c.ink)
                    if (content.metrics.isNotEmpty()) {
                        CardSurface(Modifier.fillMaxWidth(), accented = false) {
                            // Metrics are passed as label/value pairs in their original order.
                            MetricRow(content.metrics.map { it.label to it.value }, 1f)
                        }
                    }
                    content.sections.forEach { section ->
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            section.heading?.let { Text(it, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.ink) }
                            section.items.forEach { item ->
                                Row {
                                    Text("•  ", color = c.ink2, fontSize = 15.sp)
                                    Column {
                                        Text(item.text, fontSize = 15.sp, color = c.ink)
                                        item.note?.let { Text(it, fontSize = 12.sp, color = c.ink3) }
                                    }
                                }
                            }
                        }
                    }
                    // A body that is null or only whitespace is skipped.
                    content.bodyMarkdown?.takeIf { it.isNotBlank() }?.let { MarkdownText(it, sentAt = 0L, onPreview = onPreview) }
                }
                LivePageCenter.loadingDetail[id] == true -> Text("正在加载…", fontSize = 14.sp, color = c.ink3)
                else -> {
                    summary?.conclusion?.let { Text(it, fontSize = 16.sp, color = c.ink) }
                    // Retry calls loadDetail again for the same id; the error text stays until
                    // LivePageCenter changes detailErrors.
                    LivePageCenter.detailErrors[id]?.let { err ->
                        Text(err, fontSize = 13.sp, color = c.badge)
                        TextButton(onClick = { LivePageCenter.loadDetail(id) }) { Text("重试") }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().background(c.elevated).padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While an action for this page is running, pin and archive are disabled so they
                // cannot be sent twice.
                val busy = LivePageCenter.busy[id] == true
                if (summary != null) {
                    // Pinning needs the summary, so the button appears only once a summary is
                    // known; it flips the summary's current pinned flag.
                    ClawSecondaryButton(onClick = { LivePageCenter.setPinned(summary, !summary.pinned) }, enabled = !busy) {
                        Text(if (summary.pinned) "取消置顶" else "置顶")
                    }
                }
                ClawSecondaryButton(onClick = { LivePageCenter.archive(id) }, enabled = !busy) { Text("归档") }
                // The sheet is closed before the conversation opens, so the navigation is not left
                // behind an open sheet.
                summary?.conversationId?.let { cid ->
                    ClawButton(onClick = { LivePageCenter.close(); onOpenConversation(cid) }, modifier = Modifier.weight(1f)) { Text("打开对话") }
                }
            }
        }
    }
}
