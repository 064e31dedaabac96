package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.Prefs

/** 登录页主体：标题、手机号/验证码两步（左右滑动切换）、底部注册入口与服务器地址。 */
@Composable
fun BoxWithConstraintsScope.LoginContent(
    imeVisible: Boolean,
    codeStep: Boolean,
    onCodeStepChange: (Boolean) -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    phoneFocus: FocusRequester,
    countdown: SmsCountdown,
    notRegistered: Boolean,
    onNotRegisteredChange: (Boolean) -> Unit,
    error: String?,
    onErrorChange: (String?) -> Unit,
    busy: Boolean,
    code: String,
    onCodeChange: (String) -> Unit,
    showRegister: Boolean,
    onShowRegisterChange: (Boolean) -> Unit,
    codeFocus: FocusRequester,
    showBaseUrl: Boolean,
    onShowBaseUrlChange: (Boolean) -> Unit,
    baseUrl: String,
    onBaseUrlChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onLogin: () -> Unit,
) {
    val viewport = maxHeight
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = viewport)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            Spacer(Modifier.height(if (imeVisible) 8.dp else viewport * 0.08f))
            AuthHeader(
                title = if (codeStep) "输入验证码" else "登录钳多多",
                subtitle = if (codeStep) "验证码已发送至 ${PhoneRule.masked(phone)}" else "输入手机号,验证码即刻发送",
            )
            Spacer(Modifier.height(32.dp))
            AnimatedContent(
                targetState = codeStep,
                transitionSpec = {
                    val dir = if (targetState) 1 else -1
                    (slideInHorizontally(tween(250)) { it * dir } + fadeIn(tween(250))) togetherWith
                        (slideOutHorizontally(tween(250)) { -it * dir } + fadeOut(tween(250)))
                },
                label = "login-step",
            ) { isCode ->
                if (!isCode) {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        AuthPhoneField(
                            phone = phone,
                            onChange = {
                                onPhoneChange(it)
                                // Only the "not registered" error is cleared by typing.
                                if (notRegistered) {
                                    onNotRegisteredChange(false)
                                    onErrorChange(null)
                                }
                            },
                            focus = phoneFocus,
                            onDone = onSendCode,
                        )
                        error?.let {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                AuthErrorText(it)
                                if (notRegistered) {
                                    AuthLinkButton("用这个手机号注册", modifier = Modifier.offset(x = (-6).dp)) {
                                        onShowRegisterChange(true)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(0.dp))
                        AuthPrimaryButton("获取验证码", loading = busy, enabled = PhoneRule.isValid(phone), onClick = onSendCode)
                        AuthLegalLine("登录即表示同意")
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        AuthCodeBoxes(code = code, onChange = onCodeChange, focus = codeFocus, onFilled = onLogin)
                        error?.let { AuthErrorText(it) }
                        Spacer(Modifier.height(0.dp))
                        AuthPrimaryButton("登录", loading = busy, enabled = code.length == 6, onClick = onLogin)
                        AuthResendRow(countdown.secondsLeft, busy, onSendCode)
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            AuthLinkButton("换个手机号", false) {
                                onCodeStepChange(false)
                                onCodeChange("")
                                onErrorChange(null)
                            }
                        }
                    }
                }
            }
        }

        // 底部：注册入口 + 服务器地址
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 28.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("还没有账号?", color = authInk2(), fontSize = 15.sp)
                AuthLinkButton("注册", onClick = { onShowRegisterChange(true) })
            }
            AuthLinkButton("服务器地址", false) { onShowBaseUrlChange(!showBaseUrl) }
            if (showBaseUrl) {
                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = onBaseUrlChange,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The status line doubles as the confirmation of the saved address.
                    AuthLinkButton("保存") {
                        Prefs.baseUrl = baseUrl
                        onErrorChange("已保存:${Prefs.baseUrl}")
                    }
                    AuthLinkButton("恢复默认", false) {
                        onBaseUrlChange(Prefs.DEFAULT_BASE_URL)
                        Prefs.baseUrl = Prefs.DEFAULT_BASE_URL
                    }
                }
            }
        }
    }
}
