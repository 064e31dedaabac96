/*
 * Fetches this session's avatar, turning any thrown exception into null.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal fun Api.FollowupSession.fetchAvatarOrNull(): Api.AvatarFetch? = runCatching { Api.fetchAvatar(this) }.getOrNull()
