package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/** 线程里的弹层宿主：链接、反馈与举报都写到这里，由线程统一弹出。 */
val LocalChatSheetHost = staticCompositionLocalOf<MutableState<ChatSheet?>?> { null }

/** 回到底部的小按钮，离开底部跟随时出现。 */
@Composable
fun JumpToBottomButton(visible: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    AnimatedVisibility(visible, modifier, enter = fadeIn(), exit = fadeOut()) {
        SmallFloatingActionButton(onClick = onClick, containerColor = Claw.colors.elevated, contentColor = Claw.colors.ink2) {
            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "回到底部", modifier = Modifier.size(20.dp))
        }
    }
}

/** 弹出一个聊天弹层：链接可打开或复制；反馈与举报写下说明后提交工单。 */
@Composable
fun ChatSheetContent(sheet: ChatSheet, onDismiss: () -> Unit) {
    when (sheet) {
        is ChatSheet.Link -> {
            val uri = LocalUriHandler.current
            val clipboard = LocalClipboardManager.current
            ClawAlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("打开链接") },
                text = { Text(sheet.url, fontSize = 14.sp) },
                confirmButton = {
                    TextButton(onClick = { runCatching { uri.openUri(sheet.url) }; onDismiss() }) { Text("打开") }
                },
                dismissButton = {
                    TextButton(onClick = { clipboard.setText(AnnotatedString(sheet.url)); sheet.onCopied(); onDismiss() }) { Text("复制") }
                },
            )
        }
        is ChatSheet.Feedback -> TicketSheet("feedback", "反馈这条回复", "哪里不满意？", sheet.quoted, onDismiss)
        is ChatSheet.Report -> TicketSheet("report", "举报这条回复", "说说这条回复的问题", sheet.quoted, onDismiss)
    }
}

@Composable
private fun TicketSheet(kind: String, title: String, hint: String, quoted: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var note by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    ClawAlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text(title) },
        text = {
            Column {
                Text(quoted.take(200), fontSize = 13.sp, color = Claw.colors.ink3, maxLines = 4)
                ClawTextField(
                    note,
                    { note = it },
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    placeholder = { Text(hint) },
                )
                result?.let { Text(it, fontSize = 13.sp, color = Claw.colors.ink2, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !sending,
                onClick = {
                    sending = true
                    scope.launch {
                        val content = note.trim() + "\n\n> " + quoted
                        val r = withContext(Dispatchers.IO) { runCatching { Api.createSupportTicket(kind, content) } }
                        sending = false
                        if (r.isSuccess) onDismiss()
                        else result = (r.exceptionOrNull() as? ApiError)?.message ?: "发送失败,请稍后再试"
                    }
                },
            ) { Text(if (sending) "正在发送…" else "提交") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !sending) { Text("取消") } },
    )
}
