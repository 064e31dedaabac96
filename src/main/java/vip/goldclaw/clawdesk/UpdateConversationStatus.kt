/*
 * Asks the server to change only a conversation's status, and catches any exception in a Result.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

fun updateConversationStatus(
    id: String,
    status: String,
): Result<Unit> = runCatching { Api.updateConversation(id, status = status) }
