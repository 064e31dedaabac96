/*
 * Fetches one message page for id at cursor; any exception propagates to the caller.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal suspend fun loadEarlierMessagesPage(id: String, cursor: String): Api.MessagePage =
  Api.messagesPage(id, cursor)
