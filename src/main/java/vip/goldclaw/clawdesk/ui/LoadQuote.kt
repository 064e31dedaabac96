/*
 * Fetches a quote by the plan's id, and any thrown exception turns into a null return.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.PaymentApi

internal suspend fun loadQuote(plan: PaymentApi.SalePlan): PaymentApi.Quote? =
    runCatching { PaymentApi.quote(plan.id) }.getOrNull()
