/*
 * Drives a two-step SMS login form. The step flag passed to invoke picks either the phone-entry
 * column or the six-digit code column. Every value the screen edits lives in MutableState holders
 * owned by the caller, so this class keeps no state of its own and each recomposition reads the
 * current values. The phone step and the resend row call sendCode, and the code step calls
 * doLogin. Each call gets setter lambdas that write back into the shared holders, so busy and
 * error are shared by both steps.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * A wrapper around the caller's states, focus requesters and keyboard, so the login body can be
 * invoked as a single composable.
 */
@Suppress("AssignedValueIsNeverRead")
internal class LoginScreenContent(
    private val phoneFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val countdown: SmsCountdown,
    private val phone: MutableState<String>,
    private val notRegistered: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val codeStep: MutableState<Boolean>,
    private val showRegister: MutableState<Boolean>,
    private val codeFocus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val onLoggedIn: () -> Unit,
) {
    /**
     * When step is false the phone column shows. When it is true the code column shows. Both
     * branches read and write the same injected holders.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, step: Boolean) {
        if (!step) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                AuthPhoneField(
                    phone = phone.value,
                    onChange = { value ->
                        phone.value = value
                        // Editing the number clears the "not registered" error
                        if (notRegistered.value) {
                            // The reset runs only while notRegistered is set. Any other error,
                            // such as one set by sendCode, stays visible while the user types.
                            notRegistered.value = false
                            error.value = null
                        }
                    },
                    focus = phoneFocus,
                    onDone = {
                        sendCode(
                            scope, phone.value, busy.value, { busy.value = it }, { error.value = it },
                            { notRegistered.value = it }, countdown, { code.value = it }, { codeStep.value = it },
                        )
                    },
                )
                // The error block appears only when error is non-null. The register link inside it
                // also needs notRegistered to be true.
                error.value?.let {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        AuthErrorText(it)
                        if (notRegistered.value) {
                            // This only sets showRegister to true. What that opens is up to
                            // whoever owns the state.
                            AuthLinkButton(
                                title = "用这个手机号注册",
                                modifier = Modifier.offset(x = (-6).dp),
                                onClick = { showRegister.value = true },
                            )
                        }
                    }
                }
                // With spacedBy(14.dp) this zero-height spacer still adds one more gap. The error
                // or field therefore sits 28dp above the button instead of 14dp.
                Spacer(Modifier.height(0.dp))
                // This is recomputed on every recomposition from the current phone text. The
                // button stays disabled until PhoneRule.isValid accepts the number.
                val canSend = PhoneRule.isValid(phone.value)
                AuthPrimaryButton(
                    title = "获取验证码",
                    enabled = canSend,
                    loading = busy.value,
                    onClick = {
                        sendCode(
                            scope, phone.value, busy.value, { busy.value = it }, { error.value = it },
                            { notRegistered.value = it }, countdown, { code.value = it }, { codeStep.value = it },
                        )
                    },
                )
                AuthLegalLine(prefix = "登录即表示同意")
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Once the boxes report they are filled, doLogin is called with the code and phone
                // values read at that moment.
                AuthCodeBoxes(
                    code = code.value,
                    onChange = { code.value = it },
                    focus = codeFocus,
                    onFilled = {
                        doLogin(
                            scope, code.value, busy.value, { busy.value = it }, { error.value = it },
                            { code.value = it }, phone.value, countdown, keyboard, onLoggedIn, codeFocus,
                        )
                    },
                )
                error.value?.let { AuthErrorText(it) }
                Spacer(Modifier.height(0.dp))
                // The button is enabled only at exactly six characters. For example, "12345"
                // leaves it disabled.
                AuthPrimaryButton(
                    title = "登录",
                    enabled = code.value.length == 6,
                    loading = busy.value,
                    onClick = {
                        doLogin(
                            scope, code.value, busy.value, { busy.value = it }, { error.value = it },
                            { code.value = it }, phone.value, countdown, keyboard, onLoggedIn, codeFocus,
                        )
                    },
                )
                // The row gets the countdown's secondsLeft and the busy flag. Its click runs the
                // same sendCode call as the phone step.
                AuthResendRow(countdown = countdown.secondsLeft, sending = busy.value) {
                    sendCode(
                        scope, phone.value, busy.value, { busy.value = it }, { error.value = it },
                        { notRegistered.value = it }, countdown, { code.value = it }, { codeStep.value = it },
                    )
                }
                // Going back to the phone step clears codeStep, the code and the error. It leaves
                // notRegistered and the countdown untouched.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    AuthLinkButton(
                        title = "换个手机号",
                        onClick = {
                            codeStep.value = false
                            code.value = ""
                            error.value = null
                        },
                    )
                }
            }
        }
    }
}
