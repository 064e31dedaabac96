package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/** 拉身份信息，失败包在 Result 里。 */
fun loadIdentity(): Result<Api.Identity> = runCatching { Api.identity() }
