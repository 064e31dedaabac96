package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/** Fetch one poll of task [taskId]; `Result` captures a failure. */
internal suspend fun pollTaskStatus(taskId: String): Result<Api.TaskStatus> =
    withContext(Dispatchers.IO) { runCatching { Api.task(taskId) } }
