package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope

/** 在协程里执行给定的挂起块。 */
internal suspend fun CoroutineScope.launchBlock(block: suspend () -> Unit) = block()
