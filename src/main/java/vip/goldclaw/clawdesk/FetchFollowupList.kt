package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/**
 * A null result carries no cause; callers only learn the read failed.
 */
internal fun fetchFollowupList(cid: String, session: Api.FollowupSession): Api.FollowupList? =
    // Any failure of the list read yields null.
    runCatching { Api.followupsWithQueue(cid, session) }.getOrNull()
