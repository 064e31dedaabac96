/*
 * Runs op and turns any thrown exception into a failed Result.
 */
package vip.goldclaw.clawdesk.ui

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.runMailboxAct(op: () -> Unit): Result<Unit> = runCatching(op)
