/*
 * Saves a Found fetch's bytes as the session's avatar cache; other variants throw.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal fun Api.FollowupSession.cacheAvatar(fetch: Api.AvatarFetch): Boolean = Api.saveAvatarCache(this, (fetch as Api.AvatarFetch.Found).bytes)
