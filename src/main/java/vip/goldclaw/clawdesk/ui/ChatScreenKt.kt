package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.AttachmentRules
import vip.goldclaw.clawdesk.FollowupSafety
import vip.goldclaw.clawdesk.MsgAttachment
import vip.goldclaw.clawdesk.PendingAttachment
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.Route
import vip.goldclaw.clawdesk.cards.QueueCards
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.recording.LiveRecorder
import vip.goldclaw.clawdesk.update.LocalAppUpdater
import vip.goldclaw.clawdesk.voice.Dictation
import java.io.File

@Composable
fun Composer(store: AppStore, onCall: () -> Unit) {
    // 草稿是本地状态，每次按键只重组 Composer
    var draft by remember { mutableStateOf("") }
    // 合并请求：取走待合并的正文，并入当前草稿
    LaunchedEffect(store.composerMergeRequest) {
        // The effect reruns whenever the request value changes and returns at once when nothing is
        // waiting.
        val src = store.takeComposerMergeRequest() ?: return@LaunchedEffect
        draft = QueueCards.mergeIntoDraft(src, draft)
    }
    // 被退回的消息恢复进编辑器：与当前草稿合并，不覆盖
    val restoreEntry = store.queuedSends.firstOrNull {
        it.state == "restore_composer" && it.conversationId == store.conversationId
    }
    // Keyed on the entry id and the conversation, so each returned entry is handled when it first
    // appears. If there is nothing left to take, the effect does nothing.
    LaunchedEffect(restoreEntry?.id, store.conversationId) {
        val entry = restoreEntry ?: return@LaunchedEffect
        val rejected = store.takeRejectedComposer(entry.id) ?: return@LaunchedEffect
        draft = FollowupSafety.mergeRestoredText(rejected.text, draft)
        // 被退回消息的附件恢复进 pending，已在 pending 里的不重复添加
        val existingFileIds = store.pending.mapNotNull { it.fileId }
        FollowupSafety.missingAttachments(
            existingFileIds,
            rejected.files,
        ) { it.id }.forEach { f ->
            store.pending.add(
                PendingAttachment(
                    name = f.name,
                    mime = if (MsgAttachment.isImage(f.name, null)) "image/jpeg" else "application/octet-stream",
                    fileId = f.id,
                )
            )
        }
    }
    // 语音输入：按住说话
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val dictation = remember {
        // 设置了调试用 wav 时，用它代替麦克风输入
        Dictation().apply {
            // The injected wav path is read once, when this Dictation is created. Later changes to
            // the preference do not reach it during this composition.
            Prefs.debugInjectWav?.let { setInjectWav(File(it)) }
        }
    }
    var recording by remember { mutableStateOf(false) }
    var transcribing by remember { mutableStateOf(false) }
    val liveUpdater = LocalAppUpdater.current
    var recSeconds by remember { mutableIntStateOf(0) }
    var micError by remember { mutableStateOf<String?>(null) }
    var holdAction by remember { mutableStateOf(HoldAction.Send) }
    val cancelArmed = holdAction == HoldAction.Cancel
    // 语音识别结果：可编辑后单独发送
    var dictationDraft by remember { mutableStateOf<String?>(null) }
    // 实时转写：录音过程中流式识别出的增量文本
    var livePartial by remember { mutableStateOf("") }
    // The partial-text callback is registered once. Each call replaces the live text rather than
    // appending to it.
    LaunchedEffect(Unit) {
        dictation.setOnPartial { t -> livePartial = t }
    }
    val levels = remember { mutableStateListOf<Float>() }

    val density = LocalDensity.current
    val thresholdPx = with(density) { 36.dp.toPx() }
    val screenWidthPx = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    // 语音胶囊在窗口里的 X，以及它顶边在屏幕上的 Y（浮层据此定位）
    var boxWindowX by remember { mutableFloatStateOf(0f) }
    var pillTopOnScreen by remember { mutableFloatStateOf(0f) }
    val rootView = LocalView.current
    // This is recomputed on every composition: the root view's top on screen plus the status bar
    // inset.
    val statusBarTopPx = run {
        val loc = IntArray(2); rootView.rootView.getLocationOnScreen(loc)
        loc[1].toFloat() + WindowInsets.statusBars.getTop(density)
    }

    // 语音/键盘模式：true=按住说话，false=打字
    var voiceMode by remember { mutableStateOf(false) }
    // 从语音切回键盘时置 true，输入框出现后聚焦并弹出键盘
    var wantFocus by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val haptic = LocalHapticFeedback.current
    val micGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micGranted.value = granted
        if (!granted) micError = "没有麦克风权限,去系统设置里开一下"
    }
    var session by remember { mutableStateOf<Api.FollowupSession?>(null) }
    // Levels are sampled every 60ms and only the newest 32 are kept, which covers about 1.9
    // seconds of waveform. Sampling stops updating once 240 seconds are reached.
    LaunchedEffect(recording) {
        // Clearing on stop makes the next recording's waveform start empty.
        if (!recording) { levels.clear(); return@LaunchedEffect }
        while (recording) {
            recSeconds = dictation.seconds()
            levels.add(dictation.level)
            if (levels.size > 32) levels.removeAt(0)
            if (recSeconds >= 240) break
            delay(60)
        }
    }
    // 离开页面时停止录音并清掉全局录音状态
    DisposableEffect(Unit) {
        // SideEffect will not run again after disposal, so the updater is reset to not recording
        // and not transcribing here.
        onDispose {
            dictation.cancel()
            liveUpdater.setAppUpdaterState(false, false)
        }
    }
    // 每次组合把录音/转写状态同步给 AppUpdater
    SideEffect {
        // SideEffect runs after every successful composition, so the updater always sees the
        // latest pair of flags.
        liveUpdater.setAppUpdaterState(recording, transcribing)
    }

    val launchers = rememberAttachmentLaunchers(store)

    // hasInput decides which round button is shown. canSend only enables the send button, so
    // content that exists but cannot yet be sent shows a disabled send.
    val canSend = AttachmentRules.canSend(draft, store.pending)
    val hasInput = AttachmentRules.hasContent(draft, store.pending)

    // 录音时（含退场动画）显示按住说话浮层
    val overlayState = remember { MutableTransitionState(false) }
    // currentState stays true until the exit animation finishes, so the overlay remains composed
    // while it fades out after recording turns false.
    overlayState.targetState = recording
    if (overlayState.currentState || overlayState.targetState) {
        HoldToTalkOverlay(overlayState, livePartial, levels, holdAction, recSeconds, pillTopOnScreen, statusBarTopPx)
    }

    Surface(color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxWidth().animateContentSize().padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 10.dp)) {
            RecordingStatusBar()
            if (store.pending.isNotEmpty()) {
                AttachmentChipsRow(store.pending.toList()) { store.removeAttachment(it) }
                Spacer(Modifier.height(4.dp))
            }
            store.uploadError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
            }
            micError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
            }
            // 语音识别结果：可编辑后单独发送
            dictationDraft?.let { text ->
                val fieldFocus = remember { FocusRequester() }
                Column(
                    Modifier.fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    ClawTextField(
                        text,
                        { dictationDraft = it },
                        Modifier.fillMaxWidth().focusRequester(fieldFocus),
                        maxLines = 6,
                        shape = RoundedCornerShape(14.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { dictationDraft = null; keyboardController?.hide() }) {
                            Text("")
                        }
                        Spacer(Modifier.weight(1f))
                        ClawButton(
                            onClick = {
                                val toSend = dictationDraft.orEmpty().trim()
                                if (toSend.isNotEmpty() && store.send(toSend, fromDictation = true)) {
                                    dictationDraft = null
                                    keyboardController?.hide()
                                }
                            },
                            enabled = !text.isBlank(),
                        ) {
                            Text("")
                        }
                    }
                }
                // The short delay lets the new field attach before focus is requested. runCatching
                // covers the case where the requester is still not attached.
                LaunchedEffect(Unit) {
                    delay(80)
                    runCatching { fieldFocus.requestFocus() }
                    keyboardController?.show()
                }
            }
            Row(Modifier.fillMaxWidth().height(20.dp).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (recording) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(if (cancelArmed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary))
                    Spacer(Modifier.width(8.dp))
                    Text("", color = if (cancelArmed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The mode toggle is disabled during recording and transcribing so the pill is not
                // removed in the middle of a gesture.
                Box(Modifier.size(40.dp).clip(CircleShape).border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape).clickable(enabled = !recording && !transcribing) {
                    voiceMode = !voiceMode
                    if (voiceMode) keyboardController?.hide()
                    else wantFocus = true  // 切回键盘：等输入框出现后聚焦并弹出键盘
                }, contentAlignment = Alignment.Center) {
                    Icon(
                        if (voiceMode) Icons.Default.Keyboard else Icons.Default.Mic,
                        contentDescription = if (voiceMode) "切回打字" else "语音输入",
                        modifier = Modifier.size(20.dp),
                    )
                }

                if (voiceMode) {
                    val dark = LocalAppDark.current
                    val pillShape = RoundedCornerShape(23.dp)
                    val pillColor = when {
                        dark && recording -> Color(0xFF212121)
                        dark -> Color(0xFF383838)
                        recording -> Color(0xFFE6E6E6)
                        else -> Color.White
                    }
                    val borderBrush = if (cancelArmed) {
                        SolidColor(MaterialTheme.colorScheme.error)
                    } else {
                        Brush.verticalGradient(
                            if (recording) listOf(
                                Color.White.copy(alpha = if (dark) 0.1f else 0.35f),
                                Color.Black.copy(alpha = 0.06f),
                            ) else listOf(
                                Color.White.copy(alpha = if (dark) 0.3f else 0.95f),
                                Color.Black.copy(alpha = if (dark) 0.3f else 0.08f),
                            )
                        )
                    }
                    Box(
                        Modifier.weight(1f).height(46.dp)
                            .shadow(if (!dark && !recording) 3.dp else 0.dp, pillShape)
                            .clip(pillShape)
                            .background(pillColor)
                            .border(1.dp, borderBrush, pillShape)
                            .onGloballyPositioned {
                                boxWindowX = it.positionInWindow().x
                                val loc = IntArray(2)
                                rootView.rootView.getLocationOnScreen(loc)
                                // This converts the pill's top from window coordinates to screen
                                // coordinates by adding the window's own screen Y.
                                pillTopOnScreen = loc[1] + it.positionInWindow().y
                            }
                            .pointerInput(transcribing) {
                                awaitEachGesture {
                                    val down = awaitFirstDown()
                                    if (transcribing) return@awaitEachGesture
                                    if (!micGranted.value) {
                                        // A press without permission only asks for it. Recording
                                        // does not start, so the user has to press again after
                                        // granting.
                                        micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                        return@awaitEachGesture
                                    }
                                    micError = null
                                    livePartial = ""
                                    holdAction = HoldAction.Send
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    dictation.start()
                                    recording = true
                                    // 上滑超过阈值即为取消，滑回则恢复发送
                                    while (true) {
                                        // Only the pointer that started the gesture is tracked. If
                                        // it no longer appears in the event, the loop ends as if
                                        // the finger were lifted.
                                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                        if (!change.pressed) break
                                        // Y grows downward, so a positive difference means the
                                        // finger moved up from where it first touched. The 36dp
                                        // threshold is about 108px at density 3. Moving back below
                                        // it switches the action back to Send within the same
                                        // press.
                                        holdAction = if (down.position.y - change.position.y > thresholdPx) HoldAction.Cancel else HoldAction.Send
                                    }
                                    // Recording is cleared before cancel or stop. This starts the
                                    // overlay's exit animation and ends the level sampling loop
                                    // whichever way the gesture finishes.
                                    recording = false
                                    if (holdAction == HoldAction.Cancel) {
                                        dictation.cancel()
                                        return@awaitEachGesture
                                    }
                                    // This is set before stop() is launched, so the mode toggle,
                                    // the plus menu and new presses are blocked until recognition
                                    // ends. The finally block clears it even when stop() throws.
                                    transcribing = true
                                    scope.launch {
                                        try {
                                            val result = dictation.stop()
                                            // A null or blank result leaves any earlier dictation
                                            // draft untouched.
                                            if (!result.isNullOrBlank()) dictationDraft = result.trim()
                                        } catch (e: Exception) {
                                            micError = e.message
                                        } finally {
                                            transcribing = false
                                        }
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        val label = when {
                            transcribing -> "正在识别…"
                            recording -> ""
                            store.streaming -> "按住 说话 · 回完再发"
                            else -> "按住 说话"
                        }
                        Text(
                            label,
                            color = if (cancelArmed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                } else {
                    ComposerField(
                        draft,
                        { draft = it },
                        if (store.route == Route.Chat) "询问" + store.agentName else "在这儿也能直接说话…",
                        focusRequester,
                        Modifier.weight(1f),
                    )
                    // This runs each time the text field enters composition, which happens after
                    // leaving voice mode. Resetting wantFocus stops later recompositions from
                    // grabbing focus again.
                    LaunchedEffect(Unit) {
                        if (wantFocus) {
                            wantFocus = false
                            runCatching { focusRequester.requestFocus() }
                            keyboardController?.show()
                        }
                    }
                }

                val plusEnabled = !recording && !transcribing
                // A null callback means the recording entry is not offered in the plus menu.
                val onRecording: (() -> Unit)? = if (recordingEntryVisible(store)) {
                    {
                        keyboardController?.hide()
                        onRecordingMenu()
                    }
                } else null
                val recorderActive = LiveRecorder.isActive
                ComposerPlusMenu(
                    plusEnabled,
                    launchers,
                    {
                        keyboardController?.hide()
                        store.route = Route.Music
                    },
                    {
                        draft = "帮我画一张图:"
                        // In voice mode the text field is not composed yet, so focus is deferred
                        // through wantFocus to the effect that runs once the field appears.
                        if (voiceMode) {
                            voiceMode = false
                            wantFocus = true
                        } else {
                            runCatching { focusRequester.requestFocus() }
                            keyboardController?.show()
                        }
                    },
                    onRecording,
                    recorderActive,
                )
                // The stop button appears only while a reply is streaming and nothing is typed.
                // Any input replaces it with send.
                if (store.streaming && !hasInput) {
                    StopRoundButton(store.stopping) { store.stopCurrentTurn() }
                } else if (!hasInput) {
                    AccentRoundButton(
                        CallIcon,
                        "和" + store.agentName + "语音通话",
                        !recording && !transcribing && !LiveRecorder.isActive,
                        callButtonGreen(),
                        Color.White,
                        onCall,
                    )
                } else {
                    // The draft is cleared only when send reports success.
                    AccentRoundButton(SendIcon, "发送", canSend, onClick = {
                        if (store.send(draft)) draft = ""
                    })
                }
            }
        }
    }
}
