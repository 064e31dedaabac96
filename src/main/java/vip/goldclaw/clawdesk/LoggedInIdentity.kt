/*
 * Fetches the identity for session and wraps any thrown exception in a failed Result.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal suspend fun loggedInIdentity(session: Api.FollowupSession): Result<Api.Identity> =
  runCatching { Api.identity(session) }
