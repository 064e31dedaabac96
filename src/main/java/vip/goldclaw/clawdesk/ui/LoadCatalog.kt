/*
 * Fetches the catalog and wraps any thrown exception in a failed Result instead of rethrowing it.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.PaymentApi

internal suspend fun loadCatalog(): Result<PaymentApi.Catalog> = runCatching { PaymentApi.catalog() }
