package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.net.Api

/**
 * Only followup.taskId is used; the rest of followup is ignored.
 */
internal fun fetchTaskDetail(followup: Api.Followup, session: Api.FollowupSession): Api.TaskStatus? =
    // Any failure of the task read yields null.
    followup.taskId?.let { id -> runCatching { Api.task(id, session) }.getOrNull() }
