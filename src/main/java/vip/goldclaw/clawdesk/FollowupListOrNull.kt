package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** 拉取带队列的跟进列表；失败时返回 null。 */
internal suspend fun followupListOrNull(c: String, session: Api.FollowupSession): Api.FollowupList? =
  runCatching { Api.followupsWithQueue(c, session) }.getOrNull()
