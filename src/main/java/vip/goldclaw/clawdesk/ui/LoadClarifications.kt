package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ClarificationItem
import vip.goldclaw.clawdesk.net.Clarifications

/** 拉取列表；失败返回 null。 */
internal fun loadClarifications(cid: String, session: Api.FollowupSession): List<ClarificationItem>? =
    runCatching { Clarifications.list(cid, session) }.getOrNull()
