/*
 * Renders one pending clarification as a card where the user answers each question by choosing a
 * radio option or, when the question allows it, typing free text, then submits or cancels the
 * request. The per-card state (picks, texts, busy, err) is keyed on item.id, so it starts fresh
 * when a different item is shown. Each recomposition rebuilds one answer per question from that
 * state. Both actions make their network call on the IO dispatcher, ignore the result if the
 * session has changed, record any failure, then clear busy and call refresh.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ClarificationAnswer
import vip.goldclaw.clawdesk.net.ClarificationItem
import vip.goldclaw.clawdesk.net.Clarifications

/** 澄清卡：渲染每个问题的单选选项与可选自由文本，提交或取消后刷新。 */
@Composable
fun ClarificationCard(item: ClarificationItem, session: Api.FollowupSession, refresh: () -> Unit) {
    // Coroutines launched from this scope are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // picks maps a question id to its chosen option id, and texts maps a question id to the raw
    // typed text. Being keyed on item.id, both maps are discarded when the item changes.
    val picks = remember(item.id) { mutableStateMapOf<String, String>() }
    val texts = remember(item.id) { mutableStateMapOf<String, String>() }
    // While busy is true, every option, text field and button is disabled, so a second request
    // cannot start before the first finishes.
    var busy by remember(item.id) { mutableStateOf(false) }
    // err holds the message from the last failed action and is cleared when either action starts.
    var err by remember(item.id) { mutableStateOf<String?>(null) }

    // 每题一个答案：选项优先，否则取非空自由文本；未作答为 null
    val answers = item.questions.map { q ->
        picks[q.id]?.let { ClarificationAnswer(questionId = q.id, optionId = it) }
            ?: texts[q.id]?.trim()?.takeIf { q.allowFreeText && it.isNotEmpty() }
                ?.let { ClarificationAnswer(questionId = q.id, text = it) }
    }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the exact mode value "required" selects the first heading; any other value gets
            // the second.
            Text(
                if (item.mode == "required") "等待你的回答" else "补充你的偏好",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            item.questions.forEach { q ->
                Text(q.prompt, style = MaterialTheme.typography.titleSmall)
                // Choosing an option also removes that question's typed text. Together with the
                // text field's handler, this keeps at most one kind of input per question.
                q.options.forEach { opt ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = picks[q.id] == opt.id,
                                enabled = !busy,
                                role = Role.RadioButton,
                                onClick = {
                                    picks[q.id] = opt.id
                                    texts.remove(q.id)
                                },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the Row's selectable is the only click target, and
                        // the radio button only shows the state.
                        RadioButton(selected = picks[q.id] == opt.id, onClick = null, enabled = !busy)
                        Text(opt.label)
                    }
                }
                // Free text is trimmed before use, so typing "  " leaves the question unanswered
                // and Submit stays disabled.
                if (q.allowFreeText) {
                    OutlinedTextField(
                        value = texts[q.id].orEmpty(),
                        onValueChange = {
                            texts[q.id] = it
                            // 非空自由文本取代同题已选的选项
                            if (it.isNotEmpty()) picks.remove(q.id)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("或填写其他") },
                    )
                }
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Submit is enabled only when every question has an answer, so the filterNotNull
                // call drops nothing. With zero questions, all() is true and an empty list is
                // sent.
                Button(
                    onClick = {
                        busy = true; err = null
                        val list = answers.filterNotNull()
                        scope.launch {
                            // runCatching turns an exception from the call into a failed Result,
                            // which then appears as err.
                            val r = withContext(Dispatchers.IO) {
                                runCatching { Clarifications.answer(item.id, list, session) }
                            }
                            // If the session changed while the call was running, the coroutine
                            // returns without changing state or calling refresh.
                            if (!Api.isSessionCurrent(session)) return@launch
                            r.onFailure { err = "提交未确认，请刷新后重试；重复提交不会重复执行。" }
                            busy = false
                            // refresh runs after both success and failure, so the card reloads
                            // from the server either way.
                            refresh()
                        }
                    },
                    enabled = !busy && answers.all { it != null },
                ) {
                    Text("提交")
                }
                TextButton(
                    onClick = {
                        busy = true; err = null
                        scope.launch {
                            // Cancel follows the same steps as submit but sends no answers.
                            val r = withContext(Dispatchers.IO) {
                                runCatching { Clarifications.cancel(item.id, session) }
                            }
                            if (!Api.isSessionCurrent(session)) return@launch
                            r.onFailure { err = "取消未确认，请刷新后重试。" }
                            busy = false
                            refresh()
                        }
                    },
                    enabled = !busy,
                ) { Text("取消请求") }
            }
        }
    }
}
