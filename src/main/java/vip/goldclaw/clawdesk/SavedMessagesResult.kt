/*
 * Loads the message page for saved, returning any exception as a failed Result.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal fun savedMessagesResult(saved: String): Result<Api.MessagePage> =
    runCatching { Api.messagesPage(saved) }
