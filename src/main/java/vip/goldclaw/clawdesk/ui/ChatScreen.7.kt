package vip.goldclaw.clawdesk.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.recording.LiveRecorder
import vip.goldclaw.clawdesk.update.AppUpdater
import vip.goldclaw.clawdesk.voice.Dictation
import vip.goldclaw.clawdesk.voice.SoundFX
import vip.goldclaw.clawdesk.voice.VoicePlayer

private fun readText(state: MutableState<String>): String = state.value

private fun isDictating(state: MutableState<Boolean>): Boolean = state.value

private fun setDictating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isRecording(state: MutableState<Boolean>): Boolean = state.value

private fun setTranscribing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readMicError(state: MutableState<String?>): String? = state.value

private fun readHoldAction(state: MutableState<HoldAction>): HoldAction = state.value

private fun readDictationDraft(state: MutableState<String?>): String? = state.value

private fun readLivePartial(state: MutableState<String>): String = state.value

private fun readLevel(state: MutableFloatState): Float = state.floatValue

private fun readPulse(state: MutableFloatState): Float = state.floatValue

private fun isPressed(state: MutableState<Boolean>): Boolean = state.value

private fun setPressed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isHeld(state: MutableState<Boolean>): Boolean = state.value

private fun setHeld(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** 把听写与转写状态同步给语音播放和更新器:正在听写、正在转写或在录音转写时都算在录音。 */
private fun syncVoiceState(updater: AppUpdater, dictating: MutableState<Boolean>, recording: MutableState<Boolean>) {
    VoicePlayer.setDictating(isDictating(dictating))
    // Recording counts if any of dictation, transcription or live recording is active.
    updater.setRecording(isDictating(dictating) || isRecording(recording) || LiveRecorder.isActive())
}

private fun readFollowupSession(state: MutableState<Api.FollowupSession?>): Api.FollowupSession? = state.value

// ---------- 按住说话 ----------

/** 按下:拿会话、开始听。 */
internal fun startHold(
    hasPermission: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    dictation: Dictation,
    haptic: HapticFeedback,
    updater: AppUpdater,
    micError: MutableState<String?>,
    followupSession: MutableState<Api.FollowupSession?>,
    counter: MutableIntState,
    livePartial: MutableState<String>,
    holdAction: MutableState<HoldAction>,
    dictating: MutableState<Boolean>,
): Boolean {
    setMicError(micError, null)
    if (LiveRecorder.isActive()) {
        setMicError(micError, "正在录音转写,结束后才能按住说话")
        return false
    }
    if (!hasPermission.value) {
        // 没有录音权限就先申请
        launcher.launch(Manifest.permission.RECORD_AUDIO)
        // The hold does not start after the request. The user presses again once permission is
        // granted.
        return false
    }
    // The session is captured before the mic opens. If the mic fails, the stored session stays
    // unchanged.
    val session = Api.captureFollowupSession() ?: return false
    if (!dictation.start(session)) {
        setMicError(micError, "麦克风打不开,可能被别的应用占着")
        return false
    }
    setFollowupSession(followupSession, session)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    VoicePlayer.setDictating(true)
    updater.setRecording(true)
    VoicePlayer.stop()
    setCounter(counter, 0)
    setLivePartial(livePartial, "")
    // Each new hold starts as Send, whatever the previous hold chose.
    setHoldAction(holdAction, HoldAction.Send)
    MusicPlaybackService.pause() // 说话时暂停音乐
    setDictating(dictating, true)
    return true
}

/** 松手:按选中的动作处理,取消就丢弃,否则停麦并转写。 */
internal fun endHold(
    dictation: Dictation,
    scope: CoroutineScope,
    dictating: MutableState<Boolean>,
    livePartial: MutableState<String>,
    followupSession: MutableState<Api.FollowupSession?>,
    transcribing: MutableState<Boolean>,
    store: AppStore,
    micError: MutableState<String?>,
    dictationDraft: MutableState<String?>,
    action: HoldAction,
) {
    // Clearing the flag first makes a second release for the same hold return here, so audio is
    // never taken or transcribed twice.
    if (!isDictating(dictating)) return // 防重复
    setDictating(dictating, false)
    if (action == HoldAction.Cancel) {
        dictation.cancel()
        setLivePartial(livePartial, "")
        SoundFX.cancel()
        return
    }
    // A null take is discarded like a cancel, but without the cancel sound.
    val wav = dictation.stopAndTake()
    if (wav == null) {
        dictation.cancel()
        setLivePartial(livePartial, "")
        return
    }
    // Without a captured session, the mic is already stopped and the audio is dropped silently.
    val session = readFollowupSession(followupSession) ?: return
    setTranscribing(transcribing, true)
    scope.launch {
        val result = withContext(Dispatchers.IO) { recognizeWav(dictation, wav, session) }
        setTranscribing(transcribing, false)
        setLivePartial(livePartial, "")
        // Another hold or a session change during recognition makes this result stale, so it is
        // dropped without touching the error or the draft.
        if (!Api.isSessionCurrent(session)) return@launch // 会话已不是当前的就丢弃结果
        result.onSuccess { text ->
            val trimmed = text.trim()
            if (trimmed.isEmpty()) {
                setMicError(micError, "没听清,再说一遍")
            } else {
                setMicError(micError, null)
                // Edit always goes to the draft. Send falls back to the draft when the store
                // refuses because it is not idle, so the text is not lost.
                if (action == HoldAction.Edit || !store.send(trimmed, onlyIfIdle = true)) {
                    setDictationDraft(dictationDraft, trimmed)
                }
            }
        }.onFailure {
            setMicError(micError, (it as? ApiError)?.message ?: "识别失败")
        }
    }
}

/** 拼接听写结果:相邻两字都是字母或数字且至少一个是 ASCII 时,中间加空格。 */
fun appendDictation(draft: String, text: String): String {
    val base = draft.trim()
    // A blank draft yields text unchanged. Otherwise text must be non-empty for first().
    if (base.isEmpty()) return text
    val needsSpace =
        Character.isLetterOrDigit(base.last()) && Character.isLetterOrDigit(text.first()) &&
            (base.last().code < 0x80 || text.first().code < 0x80) // 纯中文连写不插空格
    return base + (if (needsSpace) " " else "") + text
}

/** 「已用 x 秒」:太短的回合不显示计时。 */
fun turnElapsedLabel(elapsedMs: Long): String? {
    // Integer division truncates, so 11_999 ms gives 11 and no label, and 125_000 ms gives "已用 2 分
    // 05 秒".
    val sec = (elapsedMs / 1000).toInt()
    if (sec < 12) return null
    return if (sec < 60) "已用 ${sec} 秒" else "已用 ${sec / 60} 分 ${"%02d".format(sec % 60)} 秒"
}

/** 回合耗时较长时的提示文字。 */
fun slowTurnHintText(elapsedMs: Long): String? = when {
    // Check 40 s first. Reversing the order would never show this hint.
    elapsedMs >= 40_000L -> "用时比较长,做完会自动出现在这里,可以先去忙别的"
    elapsedMs >= 12_000L -> "还在处理…"
    else -> null
}

@Composable
private fun RecoveringHint() {
    Text(
        text = "连接断了一下,它还在后台继续做,正在等结果…",
        modifier = Modifier.padding(top = 4.dp),
        fontSize = 12.5.sp,
        color=MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
