/*
 * Implements phone-plus-SMS-code sign-in in Compose, with a registration screen that slides up
 * over it. LoginScreen keeps its state in remembered MutableState holders and passes the holders
 * themselves to LoginScreenBoxContent, which draws the form. sendCode and doLogin perform the
 * network steps. Both flows run the same sequence: phone step, send code, code step, submit. Each
 * request runs on Dispatchers.IO behind a busy flag. A sent code calls countdown.start(60) and
 * switches to the code step, and a successful submit stops the countdown and calls the completion
 * callback. RegisterScreen repeats this with its own state plus an optional referral, and can pass
 * a phone number back to login through onUseLogin.
 */
package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * The opt-in is required because WindowInsets.isImeVisible is part of the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoginScreen(initialError: String?, onLoggedIn: () -> Unit) {
    val imeVisible = WindowInsets.isImeVisible
    // Each piece of state is kept as a named holder and also exposed through a delegate. The
    // holder is what LoginScreenBoxContent receives, so the form and this function read and write
    // the same value.
    val codeStepState = remember { mutableStateOf(false) }
    var codeStep by codeStepState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // initialError only seeds the first composition. The remember has no key, so a later
    // initialError value is ignored.
    val errorState = remember { mutableStateOf(initialError) }
    var error by errorState
    val notRegisteredState = remember { mutableStateOf(false) }
    var notRegistered by notRegisteredState
    val showRegisterState = remember { mutableStateOf(false) }
    var showRegister by showRegisterState
    val showBaseUrlState = remember { mutableStateOf(false) }
    // The base URL is read from Prefs once, when the screen is first composed.
    val baseUrlState = remember { mutableStateOf(Prefs.baseUrl) }
    val countdown = rememberSmsCountdown()
    val phoneFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    // Focus the active field once the step transition has settled.
    LaunchedEffect(codeStep, showRegister) {
        // While the register overlay is up, the login fields must not take focus. When
        // showRegister turns false, the key changes, the effect reruns, and focus returns to the
        // login field.
        if (showRegister) return@LaunchedEffect
        delay(if (codeStep) 260 else 350)
        // requestFocus throws if its FocusRequester is not yet attached to a composed field. Any
        // such failure is swallowed here, and the keyboard is then not shown either.
        runCatching {
            (if (codeStep) codeFocus else phoneFocus).requestFocus()
            keyboard?.show()
        }
    }

    // Back only steps from the code step to the phone step, and only when no request is in flight.
    // In every other case the handler is disabled, so back falls through to whatever handles it
    // outside this screen. While the register overlay is open, RegisterScreen's own handler takes
    // over.
    BackHandler(enabled = codeStep && !showRegister && !busy) {
        codeStep = false
        code = ""
        error = null
    }

    Box(Modifier.fillMaxSize()) {
        AuthBackdrop()

        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            // The content object is rebuilt only when imeVisible, keyboard or onLoggedIn change.
            // It holds state holders and stable remembered objects rather than values, so typing
            // does not rebuild it.
            val content = remember(imeVisible, keyboard, onLoggedIn) {
                LoginScreenBoxContent(
                    imeVisible, codeStepState, phoneState, phoneFocus, scope, countdown, notRegisteredState, errorState,
                    busyState, codeState, showRegisterState, codeFocus, keyboard, onLoggedIn, showBaseUrlState, baseUrlState,
                )
            }
            with(content) { Content() }
        }

        // RegisterScreen leaves composition once its exit animation ends. Its remembered state is
        // therefore fresh each time the overlay opens.
        AnimatedVisibility(
            visible = showRegister,
            enter = slideInVertically(tween(300)) { it } + fadeIn(tween(200)),
            exit = slideOutVertically(tween(260)) { it } + fadeOut(tween(200)),
        ) {
            // onUseLogin copies the register screen's phone into the login field and resets login
            // to the phone step with no error. The user still has to request a login code.
            // Registration success ends the same way as login, through onLoggedIn.
            RegisterScreen(
                initialPhone = phone,
                onBack = { showRegister = false },
                onUseLogin = { loginPhone ->
                    phone = loginPhone
                    showRegister = false
                    codeStep = false
                    error = null
                    notRegistered = false
                },
                onRegistered = onLoggedIn,
            )
        }
    }
}

internal fun sendCode(
    scope: CoroutineScope,
    phone: String,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setNotRegistered: (Boolean) -> Unit,
    countdown: SmsCountdown,
    setCode: (String) -> Unit,
    setCodeStep: (Boolean) -> Unit,
) {
    // An invalid phone number, or a request already in flight, makes this a silent no-op. busy is
    // the value from the caller's last composition.
    if (!PhoneRule.isValid(phone) || busy) return
    setBusy(true)
    // Any stale error and not-registered flag are cleared before the request, so an old message
    // does not sit beside the spinner.
    setError(null)
    setNotRegistered(false)
    scope.launch {
        val result = withContext(Dispatchers.IO) { sendLoginCode(phone) }
        // busy is reset before the result is handled, whether the call succeeded or failed. If the
        // composition has left, the scope is cancelled and none of these setters run.
        setBusy(false)
        result.onSuccess {
            // The countdown is restarted and the code box emptied before switching steps, so a
            // resend never shows a leftover code.
            countdown.start(60)
            setCode("")
            setCodeStep(true)
        }
        result.onFailure { e ->
            val apiError = e as? ApiError
            // Only ApiError code PHONE_NOT_REGISTERED sets the not-registered flag. Other
            // ApiErrors show their own message, and any non-ApiError failure falls back to the
            // generic text.
            if (apiError?.code == "PHONE_NOT_REGISTERED") {
                setNotRegistered(true)
                setError("这个手机号还没有账号")
            } else {
                setError(apiError?.message ?: "验证码发送失败")
            }
        }
    }
}

internal fun doLogin(
    scope: CoroutineScope,
    code: String,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setCode: (String) -> Unit,
    phone: String,
    countdown: SmsCountdown,
    keyboard: SoftwareKeyboardController?,
    onLoggedIn: () -> Unit,
    codeFocus: FocusRequester,
) {
    // The code must be exactly 6 characters. With 5 or 7, nothing happens.
    if (code.length != 6 || busy) return
    // Captured before the coroutine starts and passed into loginWithSms, so the request uses the
    // session as of the tap.
    val snap = Api.captureRequestSession()
    setBusy(true)
    setError(null)
    scope.launch {
        val result = withContext(Dispatchers.IO) { loginWithSms(snap, phone, code) }
        setBusy(false)
        result.onSuccess {
            // On success the countdown is stopped and the keyboard hidden before onLoggedIn, which
            // may remove this screen.
            countdown.stop()
            keyboard?.hide()
            onLoggedIn()
        }
        result.onFailure { e ->
            setError((e as? ApiError)?.message ?: "登录失败")
            // After a rejected code, the boxes are emptied and refocused so the user can type a
            // new code straight away.
            setCode("")
            runCatching { codeFocus.requestFocus() }
        }
    }
}

@Composable
private fun RegisterScreen(
    initialPhone: String,
    onBack: () -> Unit,
    onUseLogin: (String) -> Unit,
    onRegistered: () -> Unit,
) {
    var codeStep by remember { mutableStateOf(false) }
    // Non-digits from the login field are stripped once, when this screen is composed.
    var phone by remember { mutableStateOf(PhoneRule.digitsOnly(initialPhone)) }
    var code by remember { mutableStateOf("") }
    var referral by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var alreadyRegistered by remember { mutableStateOf(false) }
    val countdown = rememberSmsCountdown()
    val phoneFocus = remember { FocusRequester() }
    val referralFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    // Focus the active field once the step transition has settled.
    LaunchedEffect(codeStep) {
        // The 260 ms delay on the way to the code step just outlasts the 250 ms step slide. The
        // 400 ms delay also covers the 300 ms slide-up of the whole screen.
        delay(if (codeStep) 260 else 400)
        runCatching {
            when {
                codeStep -> codeFocus.requestFocus()
                // If the phone arrived already valid from login, focus skips to the referral
                // field, since that is the next thing to fill.
                PhoneRule.isValid(phone) -> referralFocus.requestFocus()
                else -> phoneFocus.requestFocus()
            }
            keyboard?.show()
        }
    }

    // This handler is always enabled. Only the code step with nothing in flight steps back to the
    // phone step. On the phone step, or while a request is running, back closes the register
    // screen.
    BackHandler {
        if (codeStep && !busy) {
            codeStep = false
            code = ""
            error = null
        } else {
            onBack()
        }
    }

    Box(Modifier.fillMaxSize()) {
        AuthBackdrop()
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            SecondaryPageHeader(backText = "取消", onBack = onBack)
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
            ) {
                Spacer(Modifier.height(20.dp))
                AuthHeader(
                    title = if (codeStep) "输入验证码" else "创建账号",
                    subtitle = if (codeStep) "验证码已发送至 ${PhoneRule.masked(phone)}" else "只需手机号与验证码,不用设密码",
                    false,
                )
                Spacer(Modifier.height(28.dp))
                AnimatedContent(
                    targetState = codeStep,
                    transitionSpec = {
                        val dir = if (targetState) 1 else -1
                        (slideInHorizontally(tween(250)) { it * dir } + fadeIn(tween(250))) togetherWith
                                (slideOutHorizontally(tween(250)) { -it * dir } + fadeOut(tween(250)))
                    },
                    label = "register-step",
                ) { isCode ->
                    if (!isCode) {
                        // The phone step: phone field, optional referral, any error, send button
                        // and legal line.
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            AuthPhoneField(
                                phone = phone,
                                onChange = {
                                    phone = it
                                    if (alreadyRegistered) {
                                        // The already-registered error belongs to the number that
                                        // was sent. Editing the number clears that error and its
                                        // login link, but other errors stay until the next send.
                                        alreadyRegistered = false
                                        error = null
                                    }
                                },
                                focus = phoneFocus,
                                onDone = {
                                    sendRegisterCode(
                                        scope, phone, busy, { busy = it },
                                        { error = it }, { alreadyRegistered = it }, countdown,
                                        { code = it }, { codeStep = it },
                                    )
                                },
                            )
                            AuthTextField(
                                value = referral,
                                onChange = { referral = it.take(32) },
                                placeholder = "邀请码",
                                focus = referralFocus,
                                trailingHint = "选填",
                            )
                            error?.let { message ->
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    AuthErrorText(message)
                                    // The login link appears only for the already-registered
                                    // failure. It hands over the number as typed.
                                    if (alreadyRegistered) {
                                        AuthLinkButton(
                                            title = "直接登录",
                                            modifier = Modifier.offset(x = (-6).dp),
                                        ) {
                                            onUseLogin(phone)
                                        }
                                    }
                                }
                            }
                            // In a spacedBy(14.dp) column, a zero-height spacer adds one extra 14
                            // dp gap, so the button sits 28 dp below the item above it.
                            Spacer(Modifier.height(0.dp))
                            AuthPrimaryButton(
                                title = "获取验证码",
                                loading = busy,
                                enabled = PhoneRule.isValid(phone),
                            ) {
                                sendRegisterCode(
                                    scope, phone, busy, { busy = it },
                                    { error = it }, { alreadyRegistered = it }, countdown,
                                    { code = it }, { codeStep = it },
                                )
                            }
                            AuthLegalLine("注册即表示同意")
                        }
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            // A sixth digit triggers submission automatically through onFilled.
                            // The button below calls the same function, and the busy and length
                            // checks stop a repeat while a request is running.
                            AuthCodeBoxes(
                                code = code,
                                onChange = { code = it },
                                focus = codeFocus,
                                onFilled = {
                                    registerSubmit(
                                        scope, code, { code = it }, busy, { busy = it },
                                        { error = it }, phone, referral, countdown, keyboard,
                                        onRegistered, codeFocus,
                                    )
                                },
                            )
                            error?.let { AuthErrorText(it) }
                            Spacer(Modifier.height(0.dp))
                            AuthPrimaryButton(
                                title = "注册并登录",
                                loading = busy,
                                enabled = code.length == 6,
                            ) {
                                registerSubmit(
                                    scope, code, { code = it }, busy, { busy = it },
                                    { error = it }, phone, referral, countdown, keyboard,
                                    onRegistered, codeFocus,
                                )
                            }
                            // Resend goes through the same send path. On success it restarts the
                            // countdown and clears the code, while the step stays on the code
                            // step.
                            AuthResendRow(countdown.secondsLeft, busy) {
                                sendRegisterCode(
                                    scope, phone, busy, { busy = it },
                                    { error = it }, { alreadyRegistered = it }, countdown,
                                    { code = it }, { codeStep = it },
                                )
                            }
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // Returns to the phone step but keeps the typed phone and
                                // referral, so only the number needs editing.
                                AuthLinkButton("换个手机号", false) {
                                    codeStep = false
                                    code = ""
                                    error = null
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

private fun sendRegisterCode(
    scope: CoroutineScope,
    phone: String,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setAlreadyRegistered: (Boolean) -> Unit,
    countdown: SmsCountdown,
    setCode: (String) -> Unit,
    setCodeStep: (Boolean) -> Unit,
) {
    // Same guard and sequence as sendCode, with the already-registered flag in place of the
    // not-registered one.
    if (!PhoneRule.isValid(phone) || busy) return
    setBusy(true)
    setError(null)
    setAlreadyRegistered(false)
    scope.launch {
        // This call resolves to the one-argument sendRegisterCode overload, not to this function,
        // because the argument lists differ.
        val result = withContext(Dispatchers.IO) { sendRegisterCode(phone) }
        setBusy(false)
        result.onSuccess {
            countdown.start(60)
            setCode("")
            setCodeStep(true)
        }
        result.onFailure { e ->
            val apiError = e as? ApiError
            // Only ApiError code PHONE_ALREADY_REGISTERED sets the flag that shows the "log in
            // directly" link. Any other failure just shows its message or the generic text.
            if (apiError?.code == "PHONE_ALREADY_REGISTERED") {
                setAlreadyRegistered(true)
                setError("这个手机号已经注册过了")
            } else {
                setError(apiError?.message ?: "验证码发送失败")
            }
        }
    }
}

private fun registerSubmit(
    scope: CoroutineScope,
    code: String,
    setCode: (String) -> Unit,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    phone: String,
    referral: String,
    countdown: SmsCountdown,
    keyboard: SoftwareKeyboardController?,
    onRegistered: () -> Unit,
    codeFocus: FocusRequester,
) {
    // This uses the same 6-character and busy guard as doLogin. The session snapshot is taken on
    // the calling thread before busy is set.
    if (code.length != 6 || busy) return
    val snap = Api.captureRequestSession()
    setBusy(true)
    setError(null)
    scope.launch {
        // snap is taken before launch, as in doLogin. The referral is passed as typed, possibly
        // empty; registerWithSms trims it.
        val result = withContext(Dispatchers.IO) { registerWithSms(snap, phone, code, referral) }
        setBusy(false)
        result.onSuccess {
            // As in doLogin, cleanup happens before onRegistered, which is the login screen's
            // onLoggedIn.
            countdown.stop()
            keyboard?.hide()
            onRegistered()
        }
        result.onFailure { e ->
            setError((e as? ApiError)?.message ?: "注册失败")
            // A failed registration empties and refocuses the code boxes, but keeps the phone and
            // referral for the retry.
            setCode("")
            runCatching { codeFocus.requestFocus() }
        }
    }
}
