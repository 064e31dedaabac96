package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** SMS login with a phone + code from a followup session. */
fun loginWithSms(
    session: Api.FollowupSession,
    phone: String,
    code: String,
): Result<Unit> = try {
    // Any Throwable from the login call, Errors included, comes back as a failure and is never
    // thrown.
    Api.smsLogin(phone, code, session); Result.success(Unit)
} catch (e: Throwable) { Result.failure(e) }
