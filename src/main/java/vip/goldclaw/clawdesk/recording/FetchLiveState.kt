package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope

/** 拉取 live 状态,失败返回 null。 */
internal suspend fun CoroutineScope.fetchLiveState(id: String, sinceRev: Int?): LiveState? = try { RecordingApi.live(id, sinceRev) } catch (e: Throwable) { null }
