/*
 * Fetches a task's status, returning null if the call throws.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

internal fun taskDetailOrNull(taskId: String): Api.TaskStatus? = runCatching { Api.task(taskId) }.getOrNull()
