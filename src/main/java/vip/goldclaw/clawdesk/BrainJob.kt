package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** 拉取失败时只退到 null。 */
internal suspend fun brainJob(): Api.BrainOverview? = runCatching { Api.brainOverview() }.getOrNull()
