package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.ApiError

/** 「不同意」→「注销账号」覆盖层（AI 告知同意页上）：顶栏 + 注销页。 */
@Composable
fun DeleteAccountFlow(store: AppStore, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        SecondaryPageHeader(onBack = onClose, title = "注销账号")
        DeleteAccountScreen(store, onDone = onClose)
    }
}

/**
 * 注销账号页：发短信验证码到账号手机 → 输入 6 位验证码 → 确认注销。成功后本地登出。
 * [onDone] 是「取消」，默认回到设置主页。
 */
@Composable
fun DeleteAccountScreen(store: AppStore, onDone: () -> Unit = { store.settingsPage = null }) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val countdown = remember { mutableIntStateOf(0) }
    val deleting = remember { mutableStateOf(false) }
    val sendCode = remember { SendDeleteAccountCode(scope, code, error, sending, countdown) }
    val danger = badgeColor()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("注销后不可恢复", color = danger, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "账号、对话记录、文件、记忆与订阅将被永久删除。验证码会发送到" +
                (store.account?.let { " ${maskedPhone(it)} " } ?: "账号绑定的手机号") + "。",
            color = ink3(), fontSize = 14.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ClawTextField(
                value = code.value,
                onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("6 位验证码") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            ClawSecondaryButton(
                onClick = sendCode,
                enabled = !sending.value && countdown.intValue == 0 && !deleting.value,
            ) {
                Text(
                    when {
                        sending.value -> "发送中…"
                        countdown.intValue > 0 -> "${countdown.intValue} 秒"
                        else -> "获取验证码"
                    },
                )
            }
        }
        error.value?.let { Text(it, color = danger, fontSize = 13.sp) }
        Spacer(Modifier.height(4.dp))
        ClawButton(
            onClick = {
                if (code.value.length != 6 || deleting.value) return@ClawButton
                deleting.value = true
                error.value = null
                scope.launch {
                    performAccountDeletion(code, store, { error.value = it }, { deleting.value = it })
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = code.value.length == 6 && !deleting.value,
            colors = ButtonDefaults.buttonColors(containerColor = danger, contentColor = MaterialTheme.colorScheme.onError),
        ) { Text(if (deleting.value) "正在注销…" else "确认注销") }
        ClawSecondaryButton(onClick = onDone, modifier = Modifier.fillMaxWidth(), enabled = !deleting.value) {
            Text("取消")
        }
    }
}

/** 注销页「获取验证码」：发码成功后清空旧码并开始 60 秒倒计时；失败显示服务器的提示。 */
internal fun sendDeleteAccountCode(
    scope: CoroutineScope,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    count: MutableIntState,
) {
    if (busy.value || count.intValue > 0) return
    busy.value = true
    error.value = null
    scope.launch {
        val result = requestDeleteAccountCode()
        busy.value = false
        result.onSuccess {
            code.value = ""
            count.intValue = 60
            while (count.intValue > 0) {
                delay(1000)
                count.intValue--
            }
        }
        result.onFailure { error.value = (it as? ApiError)?.message ?: "验证码发送失败" }
    }
}
