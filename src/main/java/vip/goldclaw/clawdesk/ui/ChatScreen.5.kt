package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun readTimelineFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeTimelineFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

// 正文行渲染为 markdown，工具行与 steer 行渲染为小号文本；
// 非进行中时，最后一个文本行先经 closeInline 处理。
@Composable
private fun LiveTextRows(
    text: String,
    steps: List<LiveToolMark>,
    color: Color,
    tailInflight: Boolean
) {
    val liveBodyRows = LiveReplyLayout.rows(text, steps, tailInflight)
    // indexOfLast gives -1 when there is no text row, so no row then gets closeInline.
    val lastTextIndex = liveBodyRows.indexOfLast { it is LiveReplyLayout.TextRow }
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Only the last text row is closed, and only once the tail is no longer in flight; earlier
        // rows stay as they are.
        liveBodyRows.forEachIndexed { index, row ->
            when (row) {
                is LiveReplyLayout.TextRow -> MarkdownText(
                    if (!tailInflight && index == lastTextIndex) RevealDisplay.closeInline(row.text) else row.text,
                    renderMarkdown = true
                )
                // SteerRow is matched by equality and must stay above the else branch, or steer
                // lines would lose their 0.7 alpha.
                LiveReplyLayout.SteerRow -> Text(
                    text = LiveReplyLayout.toolLine(row),
                    color = color.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
                else -> Text(
                    text = LiveReplyLayout.toolLine(row),
                    color = color,
                    fontSize = 12.sp
                )
            }
        }
    }
}

// 实时区：按到达顺序排列正文气泡与工具行。
// 运行中时气泡不渲染 markdown，避免流式半截语法的解析抖动。
@Composable
private fun LiveOrderedReply(
    text: String,
    steps: List<LiveToolMark>,
    color: Color,
    tailInflight: Boolean = true
) {
    val rows = LiveReplyLayout.liveBodyRows(LiveReplyLayout.rows(text, steps, tailInflight))
    // An empty row list emits nothing, so no 6dp top padding is left behind.
    if (rows.isEmpty()) return
    // Taken after liveBodyRows, so the index points into the rows actually drawn.
    val lastTextIndex = rows.indexOfLast { it is LiveReplyLayout.TextRow }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEachIndexed { index, row ->
            when (row) {
                is LiveReplyLayout.TextRow -> MarkdownText(
                    if (!tailInflight && index == lastTextIndex) RevealDisplay.closeInline(row.text) else row.text,
                    renderMarkdown = !tailInflight
                )
                LiveReplyLayout.SteerRow -> Text(
                    text = LiveReplyLayout.toolLine(row),
                    color = color.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
                else -> Text(
                    text = LiveReplyLayout.toolLine(row),
                    color = color,
                    fontSize = 12.sp
                )
            }
        }
    }
}
