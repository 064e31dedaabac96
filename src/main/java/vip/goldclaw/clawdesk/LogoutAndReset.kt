/*
 * Waits on the IO dispatcher for any pending recording wrap-up and for the server logout. Then,
 * unless the login generation changed in the meantime, it resets streaming, chat, account, drawer
 * and file state and returns to the login phase.
 */
package vip.goldclaw.clawdesk

import kotlin.collections.emptySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/** 登出时清空本地聊天与文件视图状态。 */
internal suspend fun logoutAndReset(
  logoutGeneration: Int,
  store: AppStore,
  recordingWrapUp: Job?,
  session: Api.FollowupSession?,
) {
  withContext(Dispatchers.IO) {
    // Joined first, so the wrap-up finishes before the session is logged out.
    recordingWrapUp?.join()
    // A null session skips the server logout, but local state is still reset.
    session?.let(Api::logout)
  }
  // 期间登录代次已变化则不再清空。
  if (logoutGeneration != store.authGeneration) return@logoutAndReset
  store.streaming = false; store.recovering = false; store.loadingHistory = false; store.loadingEarlier = false; store.stopping = false; store.pendingStop = false; store.currentTaskId = null; store.wechatBindingNotice = null; store.toolHint = null; store.toolSteps.clear(); store.liveToolMarks.clear(); store.clearThinking()
  // 聊天历史：清空上一位用户的本地缓存。
  store.messages.clear(); store.conversations.clear(); store.pending.clear(); store.queuedSends.clear()
  store.turnStartedAt = null; store.conversationId = null
  store.account = null; store.userAvatar = null; store.brainPageCount = null
  store.activeReminderCount = null; store.filesCounted = false; store.drawerCountsAt = 0L; store.brainPage = null; store.lastTurnDone = false
  store.outputs.clear(); store.inboundFiles.clear(); store.filesDeleteProgress = null; store.filesDeleting = emptySet(); store.filesError = null; store.openFolder(null)
  // Set last, after the state above has been cleared.
  store.phase = Phase.Login
}
