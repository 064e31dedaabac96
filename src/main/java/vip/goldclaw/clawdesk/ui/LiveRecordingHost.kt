/*
 * Drives the live recording UI from the shared LiveRecorder object: the entry dialog, the
 * full-screen recording page, the status bars above the input, and the result dialog. State flags
 * such as LiveRecorder.pageOpen, RecordingSheets.entryOpen and LiveRecorder.quickSheet decide
 * which of these is shown, and the UI sets and clears them. Starting a recording goes through the
 * consent check when required, then the microphone permission, then opening the page and launching
 * begin. A recording still running on the server can be resumed or finished from a bar, with a
 * warning first when LiveOwnership says it may be active elsewhere.
 */
package vip.goldclaw.clawdesk.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.recording.LiveCaptionBlock
import vip.goldclaw.clawdesk.recording.LiveOwnership
import vip.goldclaw.clawdesk.recording.LiveRecDTO
import vip.goldclaw.clawdesk.recording.LiveRecorder

/** 「+」菜单里是否给出「录音转写」：服务端开放了实时录音，或者正在录。 */
fun recordingEntryVisible(store: AppStore): Boolean = LiveRecorder.liveAvailable || LiveRecorder.isActive

/** 「录音转写」：正在录就回到录音页，否则打开开始录音的确认。 */
fun onRecordingMenu() {
    // An active recording reopens its page instead of offering to start a second one.
    if (LiveRecorder.isActive) LiveRecorder.pageOpen = true else RecordingSheets.entryOpen = true
}

private fun clock(ms: Int): String {
    val s = ms / 1000
    // Hours appear only from one hour up: 65,000 ms gives "01:05" and 3,725,000 ms gives
    // "1:02:05".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}

/** 输入区上方的录音状态条：录音页收起时显示，点按回到录音页。 */
@Composable
fun RecordingStatusBar() {
    val rec = LiveRecorder
    // The import bar is independent of the recording state and shows whenever an upload exists, so
    // it can stack above the other bars.
    rec.upload?.let { ImportUploadBar(rec, it) }
    val pending = rec.pendingResume
    // A server-side recording waiting to resume takes over this bar only while nothing is
    // recording locally, and then nothing else is drawn.
    if (pending != null && !rec.isActive) { PendingRecordingBar(rec, pending); return }
    // The compact bar shows only while recording is active and the full page is collapsed; tapping
    // it sets pageOpen to bring the page back.
    if (!rec.isActive || rec.pageOpen) return
    val c = Claw.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(c.fill)
            .clickable { rec.pageOpen = true }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(c.badge))
        Spacer(Modifier.width(8.dp))
        Text(
            when (rec.phase) {
                LiveRecorder.Phase.Paused -> "录音已暂停"
                LiveRecorder.Phase.Finishing -> "正在生成纪要…"
                LiveRecorder.Phase.Starting -> "正在开始录音…"
                else -> "正在录音"
            } + " · " + clock(rec.elapsedMs),
            fontSize = 13.sp,
            color = c.ink2,
            modifier = Modifier.weight(1f),
        )
        Text("展开", fontSize = 13.sp, color = c.accent)
    }
}

/** 导入的音频文件:上传中可取消,出错可关闭,纪要好了去对话里看。 */
@Composable
private fun ImportUploadBar(rec: LiveRecorder, up: LiveRecorder.UploadState) {
    val c = Claw.colors
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(14.dp)).background(c.fill).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An error message wins; otherwise progress shows as a percent while uploading (0.425
        // gives "42%"), a generating note once upload is done but not settled, and nothing after
        // it settles.
        val state = up.error ?: if (!up.done) "%d%%".format((up.progress * 100).toInt()) else if (up.settledStatus == null) "纪要生成中" else null
        Text(up.fileName + (state?.let { " · $it" } ?: ""), fontSize = 13.sp, color = if (up.error != null) c.badge else c.ink2, modifier = Modifier.weight(1f).padding(vertical = 8.dp))
        // The same three cases pick the action: close after an error, cancel during upload, and
        // view the conversation once settled.
        when {
            up.error != null -> TextButton(onClick = { rec.dismissUpload() }) { Text("关闭", fontSize = 13.sp) }
            !up.done -> TextButton(onClick = { rec.cancelUpload() }) { Text("取消", fontSize = 13.sp) }
            // When settled, the bar is dismissed first; routing to chat happens only when the
            // upload carries a conversation id and the recorder holds a store.
            up.settledStatus != null -> TextButton(onClick = {
                rec.dismissUpload()
                up.conversationId?.let { cid -> rec.store?.route = vip.goldclaw.clawdesk.Route.Chat; rec.openConversation(cid) }
            }) { Text("查看对话", fontSize = 13.sp) }
        }
    }
}

/** 服务端还在录的一条录音:继续录或结束并生成纪要;近期别处还在写时先按 [LiveOwnership] 提醒确认。 */
@Composable
private fun PendingRecordingBar(rec: LiveRecorder, dto: LiveRecDTO) {
    val c = Claw.colors
    // confirm is null when no dialog is shown, true for a pending resume and false for a pending
    // finish. It is keyed on the recording id, so a different pending recording starts without an
    // open dialog.
    var confirm by remember(dto.id) { mutableStateOf<Boolean?>(null) }   // true 继续, false 结束
    // Resuming opens the page before the coroutine starts, so the page shows while resume runs;
    // finishing leaves the page closed.
    val act: (Boolean) -> Unit = { resume ->
        if (resume) { rec.pageOpen = true; rec.launch { rec.resume(dto) } } else rec.launch { rec.finishPending(dto) }
    }
    // Both buttons go through this check with the current time. If the recording may still be
    // written elsewhere, the choice is held in confirm and the dialog asks first.
    val ask: (Boolean) -> Unit = { resume -> if (LiveOwnership.maybeActiveElsewhere(dto, System.currentTimeMillis())) confirm = resume else act(resume) }
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(14.dp)).background(c.fill).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("有一条录音还没结束", fontSize = 13.sp, color = c.ink2, modifier = Modifier.weight(1f))
        TextButton(onClick = { ask(true) }) { Text("继续录音", fontSize = 13.sp) }
        TextButton(onClick = { ask(false) }) { Text("结束并生成纪要", fontSize = 13.sp) }
    }
    // The warning text depends on whether the held choice is a finish. Confirming clears the
    // dialog and runs the held action.
    confirm?.let { resume ->
        ClawAlertDialog(
            onDismissRequest = { confirm = null },
            text = { Text(LiveOwnership.warning(dto, System.currentTimeMillis(), finishing = !resume), fontSize = 14.sp) },
            confirmButton = { TextButton(onClick = { confirm = null; act(resume) }) { RecordingStatusText(resume) } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("取消") } },
        )
    }
}

/** 录音转写的宿主：开始确认、全屏录音页与速记结果。 */
@Composable
fun LiveRecordingHost(store: AppStore) {
    val context = LocalContext.current
    val rec = LiveRecorder
    // prepare runs once per store instance, not on every recomposition.
    LaunchedEffect(store) { rec.prepare(context, store) }
    // Recording starts in the currently open conversation of the store.
    val startNow: () -> Unit = {
        rec.pageOpen = true
        rec.launch { rec.begin(store.conversationId) }
    }
    // A refused permission is reported through noteMicDenied, and recording does not start.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startNow() else rec.noteMicDenied()
    }
    // The system prompt appears only when the permission is missing; otherwise recording starts at
    // once.
    val start: () -> Unit = { if (rec.hasMicPermission(context)) startNow() else micLauncher.launch(Manifest.permission.RECORD_AUDIO) }
    // A null uri means the picker was cancelled, and the entry dialog stays open. A chosen file
    // closes it and starts the import.
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { RecordingSheets.entryOpen = false; rec.importFile(context, uri) }
    }

    if (RecordingSheets.entryOpen) {
        // Consent is required only when the loaded settings say so; with no settings yet, no
        // consent box is shown.
        val consentNeeded = rec.settings?.consentRequired == true
        // The checkbox state is remembered only while the dialog stays in composition, so closing
        // and reopening the entry starts it unchecked.
        val consentAccepted = remember { mutableStateOf(false) }
        ClawAlertDialog(
            onDismissRequest = { RecordingSheets.entryOpen = false },
            title = { Text("录音转写") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("边录边转写,结束后生成纪要,放进当前对话。", fontSize = 14.sp)
                    if (consentNeeded) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ClawCheck(consentAccepted.value, onCheckedChange = { consentAccepted.value = it })
                            Text("已告知在场的人并征得同意", fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
                        }
                    }
                    rec.errorText?.let { Text(it, fontSize = 13.sp, color = Claw.colors.badge) }
                    TextButton(onClick = { audioPicker.launch("audio/*") }) { Text("导入音频文件") }
                }
            },
            confirmButton = {
                ClawButton(
                    enabled = !consentNeeded || consentAccepted.value,
                    onClick = {
                        if (consentNeeded) {
                            // With consent required, acceptRecordingConsent runs in the recorder's
                            // coroutine first. The dialog closes and recording starts only if
                            // consentAccepted is still true after it returns.
                            rec.launch {
                                acceptRecordingConsent(rec, consentAccepted)
                                if (consentAccepted.value) { RecordingSheets.entryOpen = false; start() }
                            }
                        } else {
                            RecordingSheets.entryOpen = false
                            start()
                        }
                    },
                ) { RecordingEntryButtonContent(rec, Claw.colors) }
            },
            dismissButton = { TextButton(onClick = { RecordingSheets.entryOpen = false }) { Text("取消") } },
        )
    }

    // The full page needs both flags: collapsing only clears pageOpen, and an inactive recorder
    // never shows it even if pageOpen is still set.
    if (rec.pageOpen && rec.isActive) {
        Dialog(
            onDismissRequest = { rec.pageOpen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) { LiveRecordingPage(rec) }
    }

    // quickSheet shows the result after a recording. Its text falls back to a note that the
    // summary is still being generated, worded differently once the wait has timed out.
    rec.quickSheet?.let { sheet ->
        ClawAlertDialog(
            onDismissRequest = { rec.quickSheet = null },
            title = { Text(sheet.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    sheet.noSoundText?.let { Text(it, fontSize = 14.sp, color = Claw.colors.badge) }
                    Text(
                        sheet.text ?: if (sheet.timedOut) "纪要还在生成,好了会出现在对话里。" else "正在生成纪要…",
                        fontSize = 14.sp,
                    )
                }
            },
            confirmButton = {
                val cid = sheet.conversationId
                TextButton(onClick = {
                    rec.quickSheet = null
                    if (cid != null) {
                        // With a conversation id, closing the sheet also switches the route to
                        // chat and opens that conversation; without one the button only closes.
                        store.route = vip.goldclaw.clawdesk.Route.Chat
                        rec.openConversation(cid)
                    }
                }) { Text(if (cid != null) "查看对话" else "知道了") }
            },
        )
    }
}

@Composable
private fun LiveRecordingPage(rec: LiveRecorder) {
    val c = Claw.colors
    val moreOpen = remember { mutableStateOf(false) }
    val confirmCancel = remember { mutableStateOf(false) }
    // finishing covers the time between the tap and the end of finishRecording, before the
    // recorder reports the Finishing phase, so the button cannot be pressed twice in that gap.
    var finishing by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .background(c.ground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Collapsing only clears pageOpen; the recording keeps running and the status bar
            // takes over.
            ClawIconButton(onClick = { rec.pageOpen = false }) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "收起")
            }
            Text(rec.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Box {
                ClawIconButton(onClick = { moreOpen.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
                DropdownMenu(expanded = moreOpen.value, onDismissRequest = { moreOpen.value = false }) {
                    LiveRecordingMoreMenu(c, moreOpen, confirmCancel)
                }
            }
        }
        Text(clock(rec.elapsedMs), fontSize = 34.sp, fontWeight = FontWeight.Light, color = c.ink, modifier = Modifier.padding(top = 12.dp))
        Row(
            Modifier.fillMaxWidth().height(40.dp).padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each level becomes an equal-width bar from 4 to 24 dp tall, clamped to 0..1: a level
            // of 0.5 gives 14 dp. Bars turn grey while paused.
            rec.levels.forEach { level ->
                Box(
                    Modifier
                        .weight(1f)
                        .height((4 + 20 * level.coerceIn(0f, 1f)).dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (rec.phase == LiveRecorder.Phase.Paused) c.ink3 else c.accent),
                )
            }
        }
        rec.notice?.let { Text(it, fontSize = 13.sp, color = c.ink2) }
        rec.errorText?.let { Text(it, fontSize = 13.sp, color = c.badge) }
        // Caption segments are grouped into blocks by LiveCaptionBlock.group; with no live data
        // the list is empty and a placeholder line shows.
        val blocks = LiveCaptionBlock.group(rec.live?.captions?.segments.orEmpty())
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (blocks.isEmpty()) item { Text("说话内容会实时出现在这里", fontSize = 14.sp, color = c.ink3) }
            items(blocks, key = { it.id }) { block ->
                Column {
                    // Speaker index 0 gets no speaker label. Index 2 starting at 65,000 ms reads
                    // "说话人 2 · 01:05", colored by LiveSpeakerPalette with ink3 as its fallback.
                    Text(
                        (block.speakerIndex.takeIf { it > 0 }?.let { "说话人 $it · " } ?: "") + clock(block.startMs),
                        fontSize = 12.sp,
                        color = LiveSpeakerPalette.color(block.speakerIndex, c.ink3),
                    )
                    Text(block.texts.joinToString("\n"), fontSize = 15.sp, color = c.ink)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pause and resume are allowed only in the Recording and Paused phases, not while
            // starting or finishing.
            ClawSecondaryButton(
                onClick = { rec.togglePause() },
                enabled = rec.phase == LiveRecorder.Phase.Recording || rec.phase == LiveRecorder.Phase.Paused,
            ) { LiveRecordingPauseIcon(rec) }
            // The local flag is cleared after finishRecording returns; the button also stays
            // disabled while the recorder itself is starting or finishing.
            ClawButton(
                onClick = {
                    finishing = true
                    rec.launch { finishRecording(rec); finishing = false }
                },
                modifier = Modifier.weight(1f),
                enabled = !finishing && rec.phase != LiveRecorder.Phase.Finishing && rec.phase != LiveRecorder.Phase.Starting,
            ) { Text(if (finishing || rec.phase == LiveRecorder.Phase.Finishing) "正在生成纪要…" else "结束并生成纪要") }
        }
    }
    // The more menu sets confirmCancel; this dialog asks before the recording and transcript are
    // discarded.
    if (confirmCancel.value) {
        ClawAlertDialog(
            onDismissRequest = { confirmCancel.value = false },
            title = { Text("放弃这次录音?") },
            text = { Text("录音和转写都会删除。", fontSize = 14.sp) },
            confirmButton = { LiveRecordingCancelButton(rec, confirmCancel, c) },
            dismissButton = { TextButton(onClick = { confirmCancel.value = false }) { Text("继续录音") } },
        )
    }
}
