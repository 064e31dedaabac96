package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** SMS register with phone, code and a trimmed referral code. */
fun registerWithSms(
    session: Api.FollowupSession,
    phone: String,
    code: String,
    referral: String,
): Result<Unit> = try {
    // Only the referral is trimmed; phone and code are sent exactly as typed.
    Api.smsRegister(phone, code, referral.trim(), session); Result.success(Unit)
} catch (e: Throwable) { Result.failure(e) }
