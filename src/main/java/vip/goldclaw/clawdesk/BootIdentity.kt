package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** 按会话拉取身份，失败折成 Result。 */
internal suspend fun bootIdentity(session: Api.FollowupSession): Result<Api.Identity> =
    runCatching { Api.identity(session) }
