/*
 * Shows a text field and a submit button. A click trims the text, ignores empty input or a send in
 * flight, sets sending, clears the old result and launches sendReport in the composition's scope.
 * sendReport receives onBack plus setters for the result message and the sending flag, and reports
 * through them.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 应用问题反馈：写下问题或建议 → 提交为客服工单（kind=feedback），成功后稍候返回。 */
@Composable
fun ReportIssueScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("反馈功能设计,或报告应用问题。我们会尽快查看。", color = ink3(), fontSize = 14.sp)
        ClawTextField(
            value = text.value,
            onValueChange = { text.value = it.take(2000) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            placeholder = { Text("请描述遇到的问题或建议") },
            minLines = 6,
        )
        // The message from the result setter appears above the button once it is set.
        result.value?.let { Text(it, color = ink3(), fontSize = 13.sp) }
        ClawButton(
            onClick = {
                val content = text.value.trim()
                if (content.isEmpty() || sending.value) return@ClawButton
                sending.value = true
                result.value = null
                scope.launch { sendReport(content, onBack, { result.value = it }, { sending.value = it }) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = text.value.isNotBlank() && !sending.value,
        ) { ReportSubmitLabel(sending) }
    }
}
