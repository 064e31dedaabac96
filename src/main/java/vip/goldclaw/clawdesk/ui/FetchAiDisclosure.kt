package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** 读 AI 披露 —— 失败当没有 */
internal suspend fun fetchAiDisclosure(): Api.AiDisclosure? =
  runCatching(Api::aiDisclosure).getOrNull()
