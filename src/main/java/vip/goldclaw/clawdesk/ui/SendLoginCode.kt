package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.net.Api

/** Request an SMS code for login. */
fun sendLoginCode(phone: MutableState<String>): Result<Unit> = try {
    // The "login" purpose keeps this request apart from the registration code request.
    Api.sendSmsCode(phone.value, "login"); Result.success(Unit)
} catch (e: Throwable) { Result.failure(e) }
