/*
 * Passes null bytes to saveAvatarCache for this session and returns its Boolean.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal fun Api.FollowupSession.clearAvatarCache(): Boolean = Api.saveAvatarCache(this, null)
