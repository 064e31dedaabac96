package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** Request an SMS code for login. */
fun sendLoginCode(phone: String): Result<Unit> = try {
    // The "login" purpose keeps this request apart from the registration code request.
    Api.sendSmsCode(phone, "login"); Result.success(Unit)
} catch (e: Throwable) { Result.failure(e) }
