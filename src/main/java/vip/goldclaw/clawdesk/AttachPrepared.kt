package vip.goldclaw.clawdesk

/** prepare 抛错时折成 null，让上层标记失败。 */
internal suspend fun attachPrepared(prepare: suspend () -> PreparedAttachment): PreparedAttachment? =
    runCatching { prepare() }.getOrNull()
