/*
 * Runs the retained-followup edit on the IO dispatcher and applies its result only if the login
 * generation and followup owner are unchanged.
 */
package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/**
 * 取回撤回后的编辑结果；无论成败，只要登录代次未变，都把该 id 移出取消集合。
 */
internal suspend fun editRetainedFollowup(
  generation: Int,
  store: AppStore,
  owner: String,
  id: String,
  serverId: String,
  session: Api.FollowupSession,
) {
  try {
    val result = withContext(Dispatchers.IO) { editRetainedFollowupResult(serverId, session) }
    if (generation != store.authGeneration || owner != store.followupOwner) return@editRetainedFollowup
    result.onSuccess { store.completeRetainedEdit(id, it) }
    if (result.exceptionOrNull() != null) {
      store.loadError = "撤回状态待确认；本地备份已保留，请稍后重试。"
    }
  } finally {
    // Runs even when the result is dropped or an exception escapes, but frees the id only while
    // the generation still matches.
    if (generation == store.authGeneration) {
      store.followupCancellationIds.remove(id)
    }
  }
}
