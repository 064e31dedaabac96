package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** Request an SMS code for registration. */
fun sendRegisterCode(phone: String): Result<Unit> = try {
    // Same request as login with the "register" purpose; every Throwable becomes a failure.
    Api.sendSmsCode(phone, "register"); Result.success(Unit)
} catch (e: Throwable) { Result.failure(e) }
