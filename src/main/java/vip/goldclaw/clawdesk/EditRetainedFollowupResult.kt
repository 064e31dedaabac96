package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** 编辑撤回的纯 IO：向服务端撤回 [serverId]，结果包成 Result。 */
internal suspend fun editRetainedFollowupResult(
    serverId: String,
    session: Api.FollowupSession,
): Result<Api.Followup> = runCatching { Api.cancelFollowup(serverId, session) }
