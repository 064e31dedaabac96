package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/** Fetch the current user's record for its AI-processing consent; `Result` captures a failure, including a missing record. */
internal suspend fun refreshAiConsentMe(): Result<Api.Me> =
    withContext(Dispatchers.IO) { runCatching { requireNotNull(Api.me()) } }
