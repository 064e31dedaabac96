package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/** Fetch a messages page of one conversation with the default paging; `Result` captures a failure. */
internal suspend fun refreshConversationPage(id: String): Result<Api.MessagePage> =
    withContext(Dispatchers.IO) { runCatching { Api.messagesPage(id) } }
