/*
 * Requests an account-deletion code on the IO dispatcher and returns any failure as a Result.
 */
package vip.goldclaw.clawdesk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

internal suspend fun requestDeleteAccountCode(): Result<Unit> =
    withContext(Dispatchers.IO) { runCatching { Api.requestAccountDeletionCode() } }
