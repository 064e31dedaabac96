package vip.goldclaw.clawdesk.ui

/** Runs a suspend reader and returns its bytes, or null if it threw or
 *  returned null. */
private suspend fun readBytesOrNull(read: suspend () -> ByteArray?): ByteArray? =
    runCatching { read() }.getOrNull()
