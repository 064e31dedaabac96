package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

// 读取套餐信息，失败时返回 null。
private suspend fun loadPlan(): Api.Plan? = runCatching { Api.plan() }.getOrNull()
