/*
 * Fetches the current subscription into a Result, and even a successful Result may still hold
 * null.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.PaymentApi

internal suspend fun loadCurrentSubscription(): Result<PaymentApi.CurrentSub?> =
    runCatching { PaymentApi.currentSubscription() }
