package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** 重命名会话的后台写请求：只改标题。 */
fun updateConversationTitle(
    id: String,
    clean: String,
): Result<Unit> = runCatching { Api.updateConversation(id, title = clean) }
