/*
 * Fetches the top-up balance and returns null instead of throwing when the call fails.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.PaymentApi

internal suspend fun loadTopupBalance(): PaymentApi.TopupBalance? =
    runCatching { PaymentApi.topupBalance() }.getOrNull()
