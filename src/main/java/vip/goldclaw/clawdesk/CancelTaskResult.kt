/*
 * Cancels a task, turning any thrown exception into a failed Result.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal fun cancelTaskResult(taskId: String): Result<Unit> = runCatching { Api.cancelTask(taskId) }
