/*
 * Draws one step of the login flow inside an AnimatedContent transition. Every piece of state
 * comes from the caller and is passed through unchanged, so both steps read and write the same
 * phone, code, error and busy holders.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/** 登录页的一步（手机号步 / 验证码步），[step] 为 AnimatedContent 的目标状态。 */
@Composable
internal fun AnimatedContentScope.LoginStepContent(
    step: Boolean,
    phoneFocus: FocusRequester,
    scope: CoroutineScope,
    countdown: SmsCountdown,
    phone: MutableState<String>,
    notRegistered: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    codeStep: MutableState<Boolean>,
    showRegister: MutableState<Boolean>,
    codeFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    onLoggedIn: () -> Unit,
) {
    // Builds the step content from the shared state, then calls it with this animation scope and
    // the target step.
    LoginScreenContent(
        phoneFocus, scope, countdown, phone, notRegistered, error, busy, code, codeStep,
        showRegister, codeFocus, keyboard, onLoggedIn,
    )(this, step)
}
