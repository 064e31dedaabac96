package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.net.Api

/** SMS register with phone, code and a trimmed referral code. */
fun registerWithSms(
    session: Api.FollowupSession,
    phone: MutableState<String>,
    code: MutableState<String>,
    referral: MutableState<String>,
): Result<Unit> = try {
    // Only the referral is trimmed; phone and code are sent exactly as typed.
    Api.smsRegister(phone.value, code.value, referral.value.trim(), session); Result.success(Unit)
} catch (e: Throwable) { Result.failure(e) }
