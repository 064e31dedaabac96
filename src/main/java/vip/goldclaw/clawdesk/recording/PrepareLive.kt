package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.AppStore

/** 先读录音设定,再检查服务端的 live 状态。 */
internal suspend fun CoroutineScope.prepareLive(store: AppStore) { LiveRecorder.loadSettings(); LiveRecorder.checkServerLive() }
