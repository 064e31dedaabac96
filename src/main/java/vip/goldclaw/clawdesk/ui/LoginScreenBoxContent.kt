/*
 * Renders the login screen body: a header, an animated switch between the phone step and the code
 * step, and a bottom block with a register link and a server-address editor. Every piece of state
 * lives in MutableState objects passed in by the caller. This class reads and writes them, and
 * hands most of them to LoginStepContent, which runs each step's own logic. The server-address
 * helpers keep the text field's state and Prefs.baseUrl in step. Content must run inside a
 * BoxWithConstraintsScope because it sizes itself from maxHeight.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.Prefs

/** 登录页主体内容:标题、步骤切换动画与底部注册入口 */
internal class LoginScreenBoxContent(
    private val imeVisible: Boolean,
    private val codeStep: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val phoneFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val countdown: SmsCountdown,
    private val notRegistered: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val showRegister: MutableState<Boolean>,
    private val codeFocus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val onLoggedIn: () -> Unit,
    private val showServer: MutableState<Boolean>,
    private val baseUrl: MutableState<String>,
) {
    fun toggleShowServer() { showServer.value = !showServer.value }
    fun onBaseUrlInput(it: String) { baseUrl.value = it }
    /**
     * Reads Prefs.baseUrl back after the write, so the message shows the value Prefs now holds.
     * The message goes through the shared error state.
     */
    fun saveBaseUrl() { Prefs.baseUrl = baseUrl.value; error.value = "已保存:${Prefs.baseUrl}" }
    /**
     * Updates the field and Prefs together and shows no message, unlike saveBaseUrl.
     */
    fun resetBaseUrl() { baseUrl.value = Prefs.DEFAULT_BASE_URL; Prefs.baseUrl = baseUrl.value }

    @Composable
    fun BoxWithConstraintsScope.Content() {
        // heightIn(min = maxHeight) comes after verticalScroll, so the column is at least one
        // viewport tall. That lets SpaceBetween push the register block to the bottom. When the
        // content is taller than the viewport, the column scrolls instead.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With the keyboard hidden on an 800dp-tall box, the top gap is 64dp. While the
                // keyboard is up it shrinks to 8dp, keeping the fields higher on screen. The label
                // selects the BoxWithConstraintsScope maxHeight from inside the Column.
                Spacer(Modifier.height(if (imeVisible) 8.dp else this@Content.maxHeight * 0.08f))
                // The title and subtitle follow codeStep. The code step shows the phone number
                // masked by PhoneRule.
                AuthHeader(
                    title = if (codeStep.value) "输入验证码" else "登录钳多多",
                    subtitle = if (codeStep.value)
                        "验证码已发送至 ${PhoneRule.masked(phone.value)}"
                    else "输入手机号,验证码即刻发送",
                )
                Spacer(Modifier.height(32.dp))

                // dir is 1 when moving to the code step, so new content slides in from the right
                // and old content leaves to the left. Going back to the phone step gives dir -1
                // and mirrors this. Both parts use the same 250ms tween.
                AnimatedContent(
                    targetState = codeStep.value,
                    transitionSpec = {
                        val dir = if (targetState) 1 else -1
                        (slideInHorizontally(tween(250)) { it * dir } + fadeIn(tween(250))) togetherWith
                            (slideOutHorizontally(tween(250)) { -it * dir } + fadeOut(tween(250)))
                    },
                    label = "login-step",
                ) { step ->
                    LoginStepContent(
                        step = step,
                        phoneFocus = phoneFocus,
                        scope = scope,
                        countdown = countdown,
                        phone = phone,
                        notRegistered = notRegistered,
                        error = error,
                        busy = busy,
                        code = code,
                        codeStep = codeStep,
                        showRegister = showRegister,
                        codeFocus = codeFocus,
                        keyboard = keyboard,
                        onLoggedIn = onLoggedIn,
                    )
                }
            }

            // 底部注册入口
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 28.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("还没有账号?", color = authInk2(), fontSize = 15.sp)
                    // Only sets showRegister to true; nothing in this class sets it back to false.
                    AuthLinkButton("注册", onClick = { showRegister.value = true })
                }
                // Each tap flips showServer, which shows or hides the editor below.
                AuthLinkButton("服务器地址", false) { toggleShowServer() }
                if (showServer.value) {
                    // Typing changes only the local baseUrl state. Prefs keeps its value until
                    // Save or Restore default is pressed.
                    OutlinedTextField(value = baseUrl.value, onValueChange = ::onBaseUrlInput, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AuthLinkButton("保存") { saveBaseUrl() }
                        AuthLinkButton("恢复默认", false) { resetBaseUrl() }
                    }
                }
            }
        }
    }

}
