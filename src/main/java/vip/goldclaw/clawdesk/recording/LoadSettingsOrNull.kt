package vip.goldclaw.clawdesk.recording

import kotlinx.coroutines.CoroutineScope

/** 拉取录音设定,失败返回 null。 */
internal suspend fun CoroutineScope.loadSettingsOrNull(): LiveRecSettings? = try { RecordingApi.settings() } catch (e: Throwable) { null }
