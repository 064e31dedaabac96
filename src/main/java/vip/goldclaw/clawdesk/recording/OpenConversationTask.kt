package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.AppStore

/** 打开指定 cid 的会话。 */
internal suspend fun CoroutineScope.openConversationTask(store: AppStore, cid: String) { store.openConversation(cid) }
