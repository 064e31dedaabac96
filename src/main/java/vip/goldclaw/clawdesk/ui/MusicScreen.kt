/*
 * Drives the music feature's screens: a creation form with a task history, a mini player bar with
 * an expandable player sheet, and helpers that share, link or save generated songs. MusicScreen
 * keeps every form and list value in its own remembered MutableState. It hands those state objects
 * to helpers such as musicScreenLoad, MusicScreenUploadTask and MusicTaskCardContent, which write
 * results straight back into them. A loop fetches consent once, then reloads devices and tasks
 * every five seconds while the host is resumed. The player composables only read
 * MusicPlaybackService's snapshot flows and call its control methods. The share and save paths
 * download into the cache, throw if the login token changed meanwhile, and then hand the file to a
 * chooser or MediaStore.
 */
package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vip.goldclaw.clawdesk.music.MusicCompletionJob
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.net.Api
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import java.util.UUID
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.max
import kotlin.ranges.coerceIn
import androidx.core.content.FileProvider
import java.io.File
import vip.goldclaw.clawdesk.Prefs

/**
 * Each value is held as a named MutableState object and also read through a `by` delegate. The
 * delegate serves this composable, and the raw state objects are what gets passed to helpers that
 * must write back, such as the upload task, the card content and musicScreenLoad.
 */
@Composable
fun MusicScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // tasksState and tasks are the same state. musicScreenLoad replaces its list on a first-page
    // load and appends to it on later pages.
    val tasksState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var tasks by tasksState
    val devicesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val renameTargetState = remember { mutableStateOf<JSONObject?>(null) }
    var renameTarget by renameTargetState
    val renameTextState = remember { mutableStateOf("") }
    var renameText by renameTextState
    val consentState = remember { mutableStateOf<JSONObject?>(null) }
    var consent by consentState
    // agreed lives only in this composable and is not passed to the upload task. It matters only
    // inside canSubmit while the server has not yet recorded consent.
    var agreed by remember { mutableStateOf(false) }
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val captionState = remember { mutableStateOf("") }
    var caption by captionState
    val lyricsState = remember { mutableStateOf("") }
    var lyrics by lyricsState
    // historyKind filters the already loaded list on the device. It is never sent with the task
    // request, so a page can show fewer cards than it loaded.
    var historyKind by remember { mutableStateOf("all") }
    val kindState = remember { mutableStateOf("song") }
    var kind by kindState
    val referenceState = remember { mutableStateOf<String?>(null) }
    var reference by referenceState
    val parentState = remember { mutableStateOf<String?>(null) }
    var parent by parentState
    // The UUID is created once, when this screen first enters composition, and handed to
    // MusicScreenUploadTask. Nothing in MusicScreen itself replaces it.
    val requestKeyState = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // busyState is shared with the audio picker and the upload task. While it is true, both the
    // audio button and the submit button are disabled.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // nextState holds the offset of the next page, or null when the server reports none. A null
    // value hides the load-more button.
    val nextState = remember { mutableStateOf<Int?>(null) }
    var next by nextState
    // deletingState holds the task awaiting delete confirmation. MusicTaskCardContent sets it, and
    // the confirmation dialog at the bottom of this screen reads it.
    val deletingState = remember { mutableStateOf<JSONObject?>(null) }
    var deleting by deletingState
    val sharingState = remember { mutableStateOf(false) }
    var sharing by sharingState

    // action clears the error before the block runs, not after it succeeds. Any Exception thrown
    // by the block puts its message on the error line, and a null message leaves the line empty.
    fun action(block: suspend () -> Unit) {
        scope.launch {
            error = null
            try { block() } catch (e: Exception) { error = e.message }
        }
    }

    // load binds musicScreenLoad to this screen's device, task and next-offset states. With the
    // default offset 0 it replaces the list; with a page offset it appends.
    suspend fun load(offset: Int = 0) = musicScreenLoad(devicesState, tasksState, nextState, offset)

    // Granting the notification permission starts MusicCompletionJob. A denial does nothing, and
    // the allow-notifications button stays visible.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) MusicCompletionJob.start(context)
    }
    // GetContent hands back null when the picker is cancelled, and that case is ignored.
    val source = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The follow-up session is captured in the callback, before any coroutine starts. If
            // Api.captureFollowupSession returns null, the picked file is dropped without any
            // error shown.
            val session = Api.captureFollowupSession() ?: return@rememberLauncherForActivityResult
            action {
                busy = true
                try {
                    // reference takes whatever uploadReference returns, and canSubmit then treats
                    // the audio requirement as met. The previous reference is kept if the upload
                    // throws.
                    reference = withContext(Dispatchers.IO) { uploadReference(context, uri, session) }
                } finally {
                    // busy is reset in finally, so a failed upload re-enables the buttons while
                    // action shows the error.
                    busy = false
                }
            }
        }
    }
    // Keyed on Unit, this effect runs once for as long as MusicScreen stays composed. Consent is
    // fetched a single time before the loop, and a consent failure only sets the error line; the
    // polling loop starts anyway.
    LaunchedEffect(Unit) {
        try {
            consent = withContext(Dispatchers.IO) { Api.request("GET", "/api/music/consent", timeoutSeconds = 20L) }
        } catch (e: Exception) {
            error = e.message
        }
        // Refresh every 5 seconds; skip the request while the screen is not resumed.
        while (isActive) {
            // If the context is not a LifecycleOwner, owner is null and the `== false` test fails,
            // so loading goes ahead. For example, a paused activity gives isAtLeast false, which
            // skips the request and only waits.
            val owner = context as? LifecycleOwner
            if (owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == false) {
                delay(5000)
                continue
            }
            // A failed load only sets the error line. The loop keeps polling, and the next
            // successful load does not clear that error.
            try { load() } catch (e: Exception) { error = e.message }
            delay(5000)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("把灵感写成一首歌", style = MaterialTheme.typography.headlineSmall)
        Text("离开页面后仍会继续创作。所有渠道的作品都在这里。", style = MaterialTheme.typography.bodySmall)
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping any kind chip, including the one already selected, clears the
                    // uploaded reference audio, so a cover or vocal track needs the audio picked
                    // again.
                    listOf("song" to "歌曲", "instrumental" to "纯音乐", "cover" to "翻唱", "vocal" to "人声编曲").forEach { (k,l) ->
                        ClawChip(kind == k, { kind = k; reference = null }, l)
                    }
                }
                // take silently truncates typed or pasted text. Titles stop at 80 characters,
                // captions at 4000 and lyrics at 12000.
                ClawTextField(title, { title = it.take(80) }, Modifier.fillMaxWidth(), label = { Text("标题") })
                ClawTextField(caption, { caption = it.take(4000) }, Modifier.fillMaxWidth(), label = { Text("歌词或描述") }, minLines = 3)
                // For instrumental the lyrics field is hidden, but its value is kept in state and
                // is not cleared here.
                if (kind != "instrumental") ClawTextField(lyrics, { lyrics = it.take(12000) }, Modifier.fillMaxWidth(), label = { Text(if (kind == "song") "歌词" else "风格或歌词") }, minLines = 3)
                val needsAudio = kind == "cover" || kind == "vocal"
                if (needsAudio) {
                    ClawSecondaryButton({ source.launch("audio/*") }, enabled = !busy) { Text(if (reference == null) "选择音频" else "重新选择音频") }
                    Text("请使用有权使用的音频，最多20MB。", style = MaterialTheme.typography.bodySmall)
                }
                // The disclosure and agreement checkbox show until the server reports accepted.
                // This includes the time while consent is still null, when the disclosure text is
                // empty.
                if (consent?.optBoolean("accepted") != true) {
                    Text(consent?.optString("disclosure") ?: "", style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { ClawCheck(agreed) { agreed = it }; Text("我已阅读并同意音乐处理说明") }
                }
                // The unavailable notice needs a loaded consent object. A failed consent fetch
                // shows no notice, but submission stays disabled.
                if (consent != null && consent?.optBoolean("available") != true) Text("音乐创作暂不可用，已生成作品仍可播放。", style = MaterialTheme.typography.bodySmall)
                Text("通常生成1–3分钟，不能精确指定时长。结果为 AI 创作。", style = MaterialTheme.typography.bodySmall)
                // For example, kind cover with a caption and an uploaded reference but blank
                // lyrics gives false, because audio kinds also need lyrics. A null consent always
                // gives false, because available must be true.
                val canSubmit = !busy && consent?.optBoolean("available") == true && (consent?.optBoolean("accepted") == true || agreed) && caption.isNotBlank() && (!needsAudio || reference != null && lyrics.isNotBlank())
                ClawButton({
                    action {
                        // The form is reset only after the upload task returns without throwing.
                        // If it throws, action shows the error and the entered text stays for
                        // another try. consent is then marked accepted on the same JSON object, so
                        // the checkbox is no longer required.
                        MusicScreenUploadTask(context, busyState, consentState, titleState, kindState, captionState, lyricsState, referenceState, parentState, requestKeyState, devicesState, tasksState, nextState)()
                        consent = consent?.put("accepted", true)
                        title = ""; caption = ""; lyrics = ""; reference = null; parent = null
                    }
                }, Modifier.fillMaxWidth(), canSubmit, RoundedCornerShape(16.dp), contentPadding = PaddingValues(vertical = 14.dp)) { Text(if (busy) "生成中…" else if (parent != null) "继续创作" else "生成") }
                // Closing continue mode clears only parent. The title, caption and lyrics copied
                // from the earlier task stay in the form.
                if (parent != null) TextButton({ parent = null }) { Text("关闭") }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (sharing) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { ClawSpinner(Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); Text("正在准备分享文件…", style = MaterialTheme.typography.bodySmall) }
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that this check is
        // skipped and the button never shows.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            TextButton({ permission.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("允许通知") }
        }
        Text("我的作品", style = MaterialTheme.typography.titleMedium)
        // The empty message tests the unfiltered list, so a filter with no matches shows no cards
        // and no message.
        if (tasks.isEmpty()) Text("还没有音乐作品")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("all" to "全部作品", "song" to "歌曲", "instrumental" to "纯音乐", "cover" to "翻唱", "vocal" to "人声编曲").forEach { (k,l) -> ClawChip(historyKind == k, { historyKind = k }, l) }
        }
        // The playback snapshot is collected once here and handed to every card, so each card can
        // tell whether it is the task now playing.
        val activeMusic = MusicPlaybackService.snapshot.collectAsState()
        // getString throws when a key is absent, so every task in the list must carry kind, id,
        // status and title.
        tasks.filter { historyKind == "all" || it.getString("kind") == historyKind }.forEach { task ->
        val id = task.getString("id")
        val status = task.getString("status")
        val name = task.getString("title")
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
            // A new MusicTaskCardContent is built on every recomposition with the shared states,
            // and its Content is drawn inside this card's scope.
            with(MusicTaskCardContent(task, status, id, name, scope, context, activeMusic, errorState, sharingState, parentState, titleState, captionState, lyricsState, kindState, referenceState, devicesState, tasksState, nextState, renameTargetState, renameTextState, deletingState)) { Content() }
        }
        }
        // Load-more appends the page starting at the server's next offset. A failure leaves the
        // current list in place.
        next?.let { c -> TextButton({ action { load(c) } }) { Text("加载更多") } }
        Spacer(Modifier.height(24.dp))
    }
    // Save sends renameText as typed and closes the dialog only after the PATCH succeeds. On
    // failure the dialog stays open and the error line shows the message.
    renameTarget?.let { target ->
        ClawAlertDialog({ renameTarget = null },
            confirmButton = { TextButton({ action { withContext(Dispatchers.IO) { Api.request("PATCH", "/api/music/tasks/${target.getString("id")}", JSONObject().put("title", renameText), 20L) }; renameTarget = null; load() } }) { Text("保存") } },
            dismissButton = { TextButton({ renameTarget = null }) { Text("取消") } },
            title = { Text("重命名") },
            text = { ClawTextField(renameText, { renameText = it.take(80) }) })
    }
    // Copying the delegated property into a local val lets Kotlin smart-cast it to non-null inside
    // the dialog lambdas. Kotlin cannot smart-cast a delegated var.
    val doomed = deleting
    // The delete request runs first. Only after it succeeds is the stop action sent to
    // MusicPlaybackService, and only if the deleted task is the one in the playback snapshot. A
    // failed delete leaves playback and the dialog as they were.
    if (doomed != null) ClawAlertDialog({ deleting = null },
        confirmButton = { TextButton({ action { val t = doomed.getString("id"); withContext(Dispatchers.IO) { deleteTaskRequest(doomed) }; if (MusicPlaybackService.snapshot.value.taskId == t) context.startService(Intent(context, MusicPlaybackService::class.java).setAction("stop")); deleting = null; load() } }) { Text("删除") } },
        dismissButton = { TextButton({ deleting = null }) { Text("取消") } },
        title = { Text("确定删除这首作品吗？") })
}

// State readers and writers of the music screen, the device and task loading routine,
// a wrapper that runs an action and records its error, and a helper that starts a new version.
private fun setTasks(state: MutableState<List<JSONObject>>, list: List<JSONObject>) { state.value = list }
private fun setDevices(state: MutableState<List<JSONObject>>, list: List<JSONObject>) { state.value = list }
private fun setEditSource(state: MutableState<String?>, s: String?) { state.value = s }
private fun setEditCaption(state: MutableState<String?>, s: String?) { state.value = s }
private fun setEditLyrics(state: MutableState<String?>, s: String?) { state.value = s }
private fun musicScreenLambda29(state: MutableState<String?>, s: String?) { state.value = s }
private fun setEditKind(state: MutableState<String?>, s: String?) { state.value = s }
fun setEditUpload(state: MutableState<String?>, s: String?) { state.value = s }
private fun setEditTitle(state: MutableState<String?>, s: String?) { state.value = s }
private fun setActionError(state: MutableState<String?>, s: String?) { state.value = s }
private fun setNextOffset(state: MutableState<Int?>, value: Int?) { state.value = value }
/**
 * musicScreenLoad reads the current list through tasksOf, both to size a first-page reload and to
 * append later pages.
 */
private fun tasksOf(state: MutableState<List<JSONObject>>) = state.value
fun musicScreenLambda4(state: MutableState<List<JSONObject>>) = state.value
fun musicScreenLambda10(state: MutableState<String?>) = state.value
private fun musicScreenLambda7(state: MutableState<JSONObject?>) = state.value
fun musicScreenLambda13(state: MutableState<JSONObject?>) = state.value
private fun musicScreenLambda16(state: MutableState<Boolean>) = state.value
private fun musicScreenLambda17(state: MutableState<Boolean>, v: Boolean) { state.value = v }
fun musicScreenLambda19(state: MutableState<String?>) = state.value
fun musicScreenLambda22(state: MutableState<String?>) = state.value
fun musicScreenLambda25(state: MutableState<String?>) = state.value
private fun musicScreenLambda28(state: MutableState<String?>) = state.value
fun musicScreenLambda31(state: MutableState<String?>) = state.value
fun musicScreenLambda34(state: MutableState<String?>) = state.value
fun musicScreenLambda37(state: MutableState<String?>) = state.value
fun musicScreenLambda40(state: MutableState<String?>) = state.value
fun musicScreenLambda43(state: MutableState<Boolean>) = state.value
fun musicScreenLambda44(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun musicScreenLambda46(state: MutableState<String?>) = state.value
private fun musicScreenLambda49(state: MutableState<Int?>) = state.value
private fun musicScreenLambda52(state: MutableState<JSONObject?>) = state.value
fun musicScreenLambda55(state: MutableState<Boolean>) = state.value
fun musicScreenLambda56(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Loads the devices, then one page of tasks; a reload from offset 0 fetches at least as many tasks as are shown (30..300).
internal suspend fun musicScreenLoad(devices: MutableState<List<JSONObject>>, tasks: MutableState<List<JSONObject>>, nextOffset: MutableState<Int?>, offset: Int = 0) {
    val d = withContext(Dispatchers.IO) { Api.request("GET", "/api/music/devices", timeoutSeconds = 20L).getJSONArray("devices") }
    setDevices(devices, (0 until d.length()).map { d.getJSONObject(it) })
    // For example, 45 tasks shown gives a limit of 45, 10 shown gives 30, and 500 shown gives 300.
    // The first page is reloaded large enough to keep the cards the user already paged in, up to
    // 300. Any other offset always asks for 30.
    val loadCount = if (offset == 0) Math.max(30, Math.min(300, tasksOf(tasks).size)) else 30
    val r = withContext(Dispatchers.IO) { Api.request("GET", "/api/music/tasks?offset=$offset&limit=$loadCount", timeoutSeconds = 20L) }
    val page = r.getJSONArray("tasks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    // Offset 0 replaces the list. Any other offset appends the page, and appended items are not
    // checked against ones already held.
    setTasks(tasks, if (offset == 0) page else tasksOf(tasks) + page)
    // JSONObject.isNull is true both when next_offset is missing and when it is JSON null, and
    // either case hides load-more.
    setNextOffset(nextOffset, if (r.isNull("next_offset")) null else r.getInt("next_offset"))
}

/**
 * Unlike MusicScreen's local action, this clears the error only after the block succeeds. An
 * earlier error therefore stays visible while the new block runs.
 */
internal fun musicScreenAction(scope: CoroutineScope, error: MutableState<String?>, block: suspend () -> Unit) {
    scope.launch { try { block(); setActionError(error, null) } catch (e: Exception) { setActionError(error, e.message) } }
}

/**
 * Forwards to musicScreenLambda29 with the arguments in the other order.
 */
private fun musicScreenLambda68(s: String, state: MutableState<String?>) {
    musicScreenLambda29(state, s)
}

/**
 * Reads caption, lyrics and kind with getString, which throws when any is missing, and clears the
 * upload state. startNewVersion below does a similar job with optString defaults.
 */
private fun musicScreenStartNewVersion(
    title: String, source: String, v: JSONObject,
    editTitle: MutableState<String?>, editSource: MutableState<String?>, editCaption: MutableState<String?>,
    editLyrics: MutableState<String?>, editKind: MutableState<String?>, editUpload: MutableState<String?>
) { setEditTitle(editTitle, title); setEditSource(editSource, source); setEditCaption(editCaption, v.getString("caption"))
    setEditLyrics(editLyrics, v.getString("lyrics")); setEditKind(editKind, v.getString("kind")); setEditUpload(editUpload, null) }

// Shows a music task card: the task is polled in the background, its result
// and last error are kept in state, and an action button appears once the
// task has succeeded.
@Composable
fun MusicTaskCard(id: String) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val task = remember(id) { mutableStateOf<JSONObject?>(null) }
  val error = remember { mutableStateOf<String?>(null) }
  // Polls every five seconds; while the host is not resumed, only waits.
  LaunchedEffect(id) {
    while (isActive) {
      val lifecycleOwner = context as? LifecycleOwner
      val lifecycleState = lifecycleOwner?.lifecycle?.currentState
      // A null lifecycle state, which happens when the context is not a LifecycleOwner, counts as
      // resumed, so polling proceeds.
      if (lifecycleState != null && !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
        delay(5_000)
        continue
      }
      try {
        // A successful fetch clears any earlier fetch or playback error, so the status text and
        // play button come back within one five-second cycle.
        task.value = withContext(Dispatchers.IO) { fetchMusicTask(id) }
        error.value = null
      } catch (e: Exception) {
        error.value = e.message
      }
      delay(5_000)
    }
  }
  // retryMusicTask returns null when playback started cleanly, and nothing changes. Otherwise its
  // error text replaces the status line.
  fun retry() {
    scope.launch {
      val retryError = retryMusicTask(context, id) ?: return@launch
      error.value = retryError
    }
  }
  Card(modifier = Modifier.fillMaxWidth()) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(
        task.value?.optString("title") ?: "AI 音乐",
        style = MaterialTheme.typography.titleMedium,
      )
      // Any error text takes the place of the status label. A status other than the three listed,
      // or no task yet, reads as still in progress.
      Text(
        error.value ?: when (task.value?.optString("status")) {
          "succeeded" -> "音乐已完成"
          "failed" -> "创作失败"
          "cancelled" -> "已取消"
          else -> "正在创作"
        },
        style = MaterialTheme.typography.bodySmall,
      )
      // The button appears only for a succeeded task with no error showing, so a playback error
      // hides it until the next successful poll.
      if (task.value?.optString("status") == "succeeded" && error.value == null) {
        TextButton(onClick = ::retry) { musicRetryLabel() }
      }
    }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicMiniPlayer() {
    // Both values come from MusicPlaybackService flows. The sheet needs presented and a non-blank
    // title. The bar below needs only the title, so it stays composed while the sheet is open.
    val snapshot by MusicPlaybackService.snapshot.collectAsState()
    val presented by MusicPlaybackService.playerPresented.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sharingState = remember { mutableStateOf(false) }
    var sharing by sharingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // skipPartiallyExpanded opens the sheet straight to full height. Swiping it away calls
    // dismissPlayer, like the top-left button does.
    if (presented && snapshot.title.isNotBlank()) ModalBottomSheet(onDismissRequest = { MusicPlaybackService.dismissPlayer() }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.92f).padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { ClawIconButton(onClick = { MusicPlaybackService.dismissPlayer() }) { ClawIcon(ClawIconType.ChevronRight) }; Column(Modifier.weight(1f).padding(horizontal = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(snapshot.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("AI 创作音乐", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
                // The menu's open flag is remembered inside the sheet, so it resets whenever the
                // sheet leaves composition. The button is disabled while a share is in progress or
                // when the snapshot has no taskId.
                val moreMenuState = remember { mutableStateOf(false) }; var moreMenu by moreMenuState; Box { ClawIconButton(onClick = { moreMenu = true }, enabled = !sharing && snapshot.taskId.isNotBlank()) { ClawIcon(ClawIconType.MoreVertical) }; DropdownMenu(expanded = moreMenu, onDismissRequest = { moreMenu = false }) { MusicMiniPlayerMenu(scope, context, snapshot, moreMenuState, sharingState, errorState) } }
            }
            Surface(modifier = Modifier.weight(1f).fillMaxWidth(), shape = RoundedCornerShape(20.dp), tonalElevation = 2.dp) {
                MusicMiniPlayerSheetCard(snapshot)
            }
            // max(1, duration) keeps the range non-empty. With duration 0 and position 5000,
            // progress clamps to 1. With duration 180000 and position -20, it clamps to 0.
            val progress = snapshot.position.coerceIn(0, max(1, snapshot.duration))
            // The slider reports a Float, and toInt truncates it to whole milliseconds before
            // seeking.
            ClawSlider(value = progress.toFloat(), onValueChange = { MusicPlaybackService.seek(it.toInt()) }, range = 0f..max(1, snapshot.duration).toFloat())
            Row(verticalAlignment = Alignment.Top) { Text(musicTime(snapshot.position), modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall); Text(musicTime(snapshot.duration), style = MaterialTheme.typography.labelSmall) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                // Rewinds 15 seconds, never below zero. Position 9000 seeks to 0, and position
                // 40000 seeks to 25000.
                ClawIconButton(onClick = { MusicPlaybackService.seek(max(0, snapshot.position - 15_000)) }, modifier = Modifier.size(48.dp)) { ClawIcon(ClawIconType.SkipPrevious) }
                RoundIconButton(onClick = { if (snapshot.playing) MusicPlaybackService.pause() else MusicPlaybackService.resumePlayback() }, size = 72.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) { MusicMiniPlayerPlayIcon(snapshot) }
                // Skips ahead 15 seconds, capped at the duration. With duration 0 and position
                // 3000, minOf picks 0 and the seek goes to the start.
                ClawIconButton(onClick = { MusicPlaybackService.seek(minOf(snapshot.duration, snapshot.position + 15_000)) }, modifier = Modifier.size(48.dp)) { ClawIcon(ClawIconType.SkipNext) }
            }
            if (sharing) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    ClawSpinner(modifier = Modifier.size(14.dp)); Spacer(Modifier.width(8.dp)); Text("正在准备分享文件…", style = MaterialTheme.typography.labelSmall)
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(12.dp))
        }
    }
    if (snapshot.title.isNotBlank()) Surface(tonalElevation = 4.dp) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Text(snapshot.title, modifier = Modifier.weight(1f).clickable(onClickLabel = "打开音乐播放器") { MusicPlaybackService.openPlayer() }.padding(horizontal = 10.dp, vertical = 12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                ClawIconButton(onClick = { if (snapshot.playing) MusicPlaybackService.pause() else MusicPlaybackService.resumePlayback() }) { MiniPlayerPlayIcon(snapshot) }
                ClawIconButton(onClick = { MusicPlaybackService.stop() }) { ClawIcon(ClawIconType.Stop) }
            }
            // Same clamping as the sheet's slider, but applied to the Float value rather than the
            // Int position.
            ClawSlider(value = snapshot.position.toFloat().coerceIn(0f, max(1, snapshot.duration).toFloat()), onValueChange = { MusicPlaybackService.seek(it.toInt()) }, range = 0f..max(1, snapshot.duration).toFloat())
        }
    }
}

/** The icons the music player draws. */
enum class ClawIconType(val vector: ImageVector) {
    /**
     * Each entry binds a Material filled icon, and the icon decides what is drawn. For example,
     * ChevronRight draws KeyboardArrowDown and Stop draws Close.
     */
    ChevronRight(Icons.Filled.KeyboardArrowDown), MoreVertical(Icons.Filled.MoreVert),
    SkipPrevious(Icons.Filled.FastRewind), SkipNext(Icons.Filled.FastForward), Stop(Icons.Filled.Close),
}

/**
 * The icon carries a null contentDescription, so accessibility services get no label from the icon
 * itself.
 */
@Composable
fun ClawIcon(type: ClawIconType, modifier: Modifier = Modifier) = Icon(type.vector, contentDescription = null, modifier = modifier)

/**
 * Used by the bar's play button at the default icon size. The sheet uses the larger tinted variant
 * below.
 */
@Composable
private fun MiniPlayerPlayIcon(snapshot: MusicPlaybackService.Snapshot) =
    Icon(if (snapshot.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (snapshot.playing) "暂停" else "播放")

@Composable
private fun MusicMiniPlayerPlayIcon(snapshot: MusicPlaybackService.Snapshot) =
    Icon(if (snapshot.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (snapshot.playing) "暂停" else "播放", modifier = Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)

// The sheet's overflow menu: share the MP3 file or copy a listening link for the current task.
@Composable
private fun MusicMiniPlayerMenu(scope: CoroutineScope, context: android.content.Context, snapshot: MusicPlaybackService.Snapshot, moreMenu: MutableState<Boolean>, sharing: MutableState<Boolean>, error: MutableState<String?>) {
    // sharing is set before the coroutine starts, so the spinner shows and the menu button
    // disables at once; finally clears it. The taskId and title come from the snapshot passed into
    // this composition, so the track clicked on is the one shared even if playback moves on.
    DropdownMenuItem(text = { Text("分享 MP3") }, onClick = {
        moreMenu.value = false; sharing.value = true; error.value = null
        scope.launch { try { shareMusicFile(context, snapshot.taskId, snapshot.title) } catch (e: Exception) { error.value = e.message ?: "无法准备分享文件" } finally { sharing.value = false } }
    })
    // Copying a link does not set the sharing flag. A failure shows the exception message, or a
    // default text when it has none.
    DropdownMenuItem(text = { Text("复制试听链接") }, onClick = {
        moreMenu.value = false; error.value = null
        scope.launch { try { copyMusicLink(context, snapshot.taskId) } catch (e: Exception) { error.value = e.message ?: "复制失败" } }
    })
}

// The sheet body: the lyrics, spread over the track, with the line being sung highlighted.
@Composable
private fun MusicMiniPlayerSheetCard(snapshot: MusicPlaybackService.Snapshot) {
    // Timings are re-estimated only when the lyrics or duration change, and both durations are
    // converted from milliseconds to seconds. The current index is recomputed on every
    // recomposition as the position advances.
    val lines = remember(snapshot.lyrics, snapshot.duration) { LyricsTiming.estimate(snapshot.lyrics, snapshot.duration / 1000.0) }
    val current = LyricsTiming.currentIndex(lines, snapshot.position / 1000.0)
    if (lines.isEmpty()) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary) }
        return
    }
    val listState = rememberLazyListState()
    // Keeps two lines above the sung one in view. Index 5 scrolls to item 3, and index 1 scrolls
    // to item 0. A null index leaves the scroll where it is.
    LaunchedEffect(current) { current?.let { listState.animateScrollToItem(maxOf(0, it - 2)) } }
    LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(lines.size) { i ->
            val line = lines[i]
            Text(
                line.text,
                style = if (line.kind == LyricLine.Kind.Section) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodyLarge,
                color = if (i == current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (i == current) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

// The finished card's button plays the task through a playback ticket; returns the error text, or null.
private suspend fun retryMusicTask(context: android.content.Context, id: String): String? {
    // These states live outside composition and serve only as holders that playMusicTicket fills.
    // A failed fetch is swallowed into a null task before playback is attempted.
    val task = mutableStateOf<JSONObject?>(null)
    val error = mutableStateOf<String?>(null)
    task.value = runCatching { withContext(Dispatchers.IO) { fetchMusicTask(id) } }.getOrNull()
    playMusicTicket(context, id, task, error)
    return error.value
}

@Composable
private fun musicRetryLabel() = Text("播放")

internal fun miniPlayerVisible(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun setMiniPlayerVisible(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun miniPlayerTitle(state: androidx.compose.runtime.MutableState<String>): String = state.value

internal fun setMiniPlayerTitle(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun miniPlayerSnapshot(state: androidx.compose.runtime.State<vip.goldclaw.clawdesk.music.MusicPlaybackService.Snapshot?>): vip.goldclaw.clawdesk.music.MusicPlaybackService.Snapshot? = state.value

internal fun miniPlayerPlaying(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

/**
 * For example, 185000 gives "3:05" and a negative value gives "0:00". Minutes are not wrapped into
 * hours, so 3725000 gives "62:05".
 */
internal fun musicTime(ms: Int): String {
    val safe = ms.coerceAtLeast(0)
    val minutes = safe / 60000
    val seconds = safe / 1000 % 60
    return "%d:%02d".format(minutes, seconds)
}

/**
 * The token is read before the download so a login change during it can be detected afterwards.
 */
private suspend fun shareMusicFile(context: android.content.Context, id: String, title: String) {
    val token = Prefs.token
    val file = withContext(Dispatchers.IO) {
        val root = File(context.cacheDir, "downloads/music-shares").apply { mkdirs() }
        // Drop shared files older than one day
        root.listFiles()?.filter {
            // Entries older than 86,400,000 ms, which is 24 hours by last-modified time, are
            // deleted with their contents. This runs before each new share.
            System.currentTimeMillis() - it.lastModified() > 86_400_000L
        }?.forEach { it.deleteRecursively() }
        // Each share gets its own UUID folder, so two songs with the same title never collide.
        // Backslash, slash, colon and control characters become underscores, and the name is cut
        // to 80 characters. For example, "a/b:c" becomes "a_b_c.mp3", and an all-space title falls
        // back to the default name.
        val target = File(root, UUID.randomUUID().toString()).apply { mkdirs() }
            .resolve("${title.replace(Regex("[\\\\/:\\p{Cntrl}]"), "_").take(80).ifBlank { "AI 音乐" }}.mp3")
        Api.downloadMusic(id, target)
        target
    }
    // error throws IllegalStateException, which the menu's catch turns into its error line. The
    // downloaded file then stays in the cache until a later cleanup.
    if (token != Prefs.token || token.isNullOrEmpty()) {
        error("登录状态已更新，请重新分享")
    }
    // getUriForFile throws unless the cache path is covered by the paths configured for a
    // FileProvider with this authority.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // The URI is also placed in clipData, where FLAG_GRANT_READ_URI_PERMISSION applies to it, so
    // the receiving app can read the stream.
    val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
        .setType("audio/mpeg")
        .putExtra(android.content.Intent.EXTRA_STREAM, uri)
        .putExtra(android.content.Intent.EXTRA_TITLE, title)
        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = android.content.ClipData.newRawUri(title, uri) }
    context.startActivity(android.content.Intent.createChooser(intent, "分享 AI 音乐 MP3"))
}

/**
 * Same token check as the file share: the link is not copied if the login changed while the
 * request was running.
 */
private suspend fun copyMusicLink(context: android.content.Context, id: String) {
    val token = Prefs.token
    val shared = withContext(Dispatchers.IO) {
        Api.request("POST", "/api/music/tasks/$id/share", timeoutSeconds = 20L)
    }
    if (token != Prefs.token || token.isNullOrEmpty()) {
        error("登录状态已更新，请重新分享")
    }
    // optString gives "" for a missing key and the text "null" for a JSON null, so both fall back.
    // For example, with no page_path and path "/x", the copied path is "/x/page".
    val rawPath = shared.optString("page_path").takeUnless {
        it.isBlank() || it == "null"
    } ?: "${shared.getString("path")}/page"
    // A trailing slash on the base URL is trimmed so that joining it with the path does not
    // produce a double slash.
    context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
        .let { it as android.content.ClipboardManager }
        .setPrimaryClip(
            android.content.ClipData.newPlainText(
                "AI 音乐试听",
                Prefs.baseUrl.trimEnd('/') + rawPath,
            ),
        )
    android.widget.Toast.makeText(context, "试听链接已复制，可发给微信好友，7天内有效", android.widget.Toast.LENGTH_LONG).show()
}

/**
 * This and the accessors that follow only read or assign .value on the state they are given.
 */
internal fun setMusicItems(state: androidx.compose.runtime.MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

internal fun setMusicResults(state: androidx.compose.runtime.MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

internal fun setCurrentTask(state: androidx.compose.runtime.MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

internal fun currentSnapshot(state: androidx.compose.runtime.State<vip.goldclaw.clawdesk.music.MusicPlaybackService.Snapshot?>): vip.goldclaw.clawdesk.music.MusicPlaybackService.Snapshot? = state.value

internal fun setSearchQuery(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setDetailTask(state: androidx.compose.runtime.MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

internal fun setPromptInput(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setTitleInput(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setLyricsInput(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setStyleInput(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setVoiceInput(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setStatusMessage(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setPlanInput(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setErrorMessage(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setRenameInput(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setSelectedIndex(state: androidx.compose.runtime.MutableState<Int?>, value: Int?) { state.value = value }

internal fun setPendingTask(state: androidx.compose.runtime.MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

internal fun setTaskName(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun setTaskDetail(state: androidx.compose.runtime.MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

/**
 * Renders MusicTaskCard for the task id it is given.
 */
@Composable
private fun taskCardContent(s: String) { MusicTaskCard(s) }

internal fun setMoreMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setRenameTarget(state: androidx.compose.runtime.MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

internal fun setRenameText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun devicesOf(state: androidx.compose.runtime.MutableState<List<JSONObject>>): List<JSONObject> = state.value

/** Fills the form from a task to make a new version of it; the chosen audio is cleared, so cover and vocal need a fresh pick. */
internal fun startNewVersion(
    id: String, name: String, task: JSONObject,
    parent: MutableState<String?>, title: MutableState<String>, caption: MutableState<String>,
    lyrics: MutableState<String>, kind: MutableState<String>, reference: MutableState<String?>,
) {
    // Setting parent switches the submit label to continue mode. A missing caption or lyrics
    // becomes "", and a missing kind becomes song.
    parent.value = id; title.value = name
    caption.value = task.optString("caption"); lyrics.value = task.optString("lyrics")
    kind.value = task.optString("kind", "song"); reference.value = null
}

/** Menu label of a playback device: its name, or its place in the list. */
internal fun deviceText(device: JSONObject, index: Int): String =
    "在「${device.optString("name").ifBlank { "设备 ${index + 1}" }}」上播放"

/** Plays the task on a device (POST /api/music/tasks/{id}/cast {device_id}). */
internal fun deviceAction(id: String, device: JSONObject): suspend () -> Unit = {
    withContext(Dispatchers.IO) {
        // The returned lambda does nothing until invoked. The device id is read at that point, and
        // getString throws if it is missing.
        Api.request("POST", "/api/music/tasks/$id/cast", JSONObject().put("device_id", device.getString("id")), 20L)
    }
}

/** Flips the task's favourite mark (PATCH /api/music/tasks/{id} {favorite}) and reloads the list. */
internal fun favoriteToggle(
    id: String, favorite: Boolean,
    devices: MutableState<List<JSONObject>>, tasks: MutableState<List<JSONObject>>, next: MutableState<Int?>,
): suspend () -> Unit = {
    withContext(Dispatchers.IO) { Api.request("PATCH", "/api/music/tasks/$id", JSONObject().put("favorite", !favorite), 20L) }
    musicScreenLoad(devices, tasks, next)
}

/** Queues the task again (POST /api/music/tasks/{id}/retry) and reloads the list. */
internal suspend fun retryTask(id: String, devices: MutableState<List<JSONObject>>, tasks: MutableState<List<JSONObject>>, next: MutableState<Int?>) {
    withContext(Dispatchers.IO) { Api.request("POST", "/api/music/tasks/$id/retry", timeoutSeconds = 20L) }
    // Reloading from offset 0 re-sizes the first page to the count already shown, per
    // musicScreenLoad.
    musicScreenLoad(devices, tasks, next)
}

/** Fetches a playback ticket and opens the player on this task; failures propagate to the caller's error line. */
internal suspend fun startTaskPlayback(context: android.content.Context, id: String, name: String, task: JSONObject) {
    val ticket = withContext(Dispatchers.IO) { Api.musicPlaybackTicket(id) }
    // The stream URL is the base URL without its trailing slash plus the ticket path. The ticket's
    // owner token and generation go with it, and missing lyrics pass as "".
    MusicPlaybackService.play(context, Prefs.baseUrl.trimEnd('/') + ticket.path, name, ticket.ownerToken, ticket.generation, id, task.optString("lyrics"))
    // openPlayer runs only after play returns without throwing, so a failed start never opens an
    // empty sheet.
    MusicPlaybackService.openPlayer()
}

@Composable
internal fun PlayButtonLabel(playing: Boolean) = Text(if (playing) "暂停" else "播放")

@Composable
internal fun TaskLyrics(task: JSONObject) = MusicLyricsText(task).Content()

/** System sound folders a song can be saved into. */
internal enum class AudioShareDestination(val folder: String, val label: String, val flag: String) {
    // publishAudio writes 1 into the paired MediaStore IS_* column and files the song under the
    // paired public directory.
    RINGTONE(android.os.Environment.DIRECTORY_RINGTONES, "铃声", android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE),
    NOTIFICATION(android.os.Environment.DIRECTORY_NOTIFICATIONS, "通知音", android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION),
    ALARM(android.os.Environment.DIRECTORY_ALARMS, "闹钟", android.provider.MediaStore.Audio.AudioColumns.IS_ALARM),
}

/** Downloads the song into the share cache (same login check as the share), returning the file. */
private suspend fun downloadGeneratedAudio(context: android.content.Context, id: String, name: String): File {
    // As in shareMusicFile, the token read here is compared after the download, but this path does
    // not clean out old cache folders.
    val token = Prefs.token
    val file = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "downloads/music-shares/${UUID.randomUUID()}").apply { mkdirs() }
        File(dir, "${name.replace(Regex("[\\\\/:\\p{Cntrl}]"), "_").take(80).ifBlank { "AI 音乐" }}.mp3").also { Api.downloadMusic(id, it) }
    }
    if (token != Prefs.token || token.isNullOrEmpty()) error("登录状态已更新，请重新分享")
    return file
}

/** Copies [file] into MediaStore under [relativePath] (API 29+: no permission needed). */
private fun publishAudio(context: android.content.Context, file: File, collection: android.net.Uri, relativePath: String, flag: String?): Boolean {
    val resolver = context.contentResolver
    val values = android.content.ContentValues().apply {
        put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
        put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        // A null flag, as the Downloads export passes, adds no IS_* column.
        flag?.let { put(it, 1) }
    }
    // insert returning null means no row was created, so there is nothing to delete.
    val uri = resolver.insert(collection, values) ?: return false
    // A null output stream or any exception during the copy counts as failure rather than escaping
    // to the caller.
    val ok = runCatching { resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) }; true } ?: false }.getOrDefault(false)
    // Deleting the inserted row on failure keeps an empty or half-written entry out of the media
    // library.
    if (!ok) resolver.delete(uri, null, null)
    return ok
}

/** Shares the song to another app, or with a [destination] saves it into that system sound folder. */
internal suspend fun shareGeneratedAudio(context: android.content.Context, id: String, name: String, sharing: MutableState<Boolean>, destination: AudioShareDestination? = null) {
    // sharing stays true through download and publish, and finally resets it on every exit,
    // including the early return and thrown errors.
    sharing.value = true
    try {
        // With no destination this is the ordinary chooser share, which runs its own download and
        // cleanup.
        if (destination == null) { shareMusicFile(context, id, name); return }
        val file = downloadGeneratedAudio(context, id, name)
        // RELATIVE_PATH and writing into shared collections without a storage permission need Q or
        // later, so older devices fail here with a message.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) error("这台手机的系统版本不支持直接设为${destination.label}")
        val ok = withContext(Dispatchers.IO) {
            publishAudio(context, file, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, destination.folder, destination.flag)
        }
        // A false result becomes an exception for the caller's error line. The confirmation toast
        // shows only on success.
        if (!ok) error("没存进「${destination.label}」文件夹")
        Toast.makeText(context, "已存到「${destination.label}」文件夹，可在系统设置里选用", Toast.LENGTH_LONG).show()
    } finally {
        sharing.value = false
    }
}

/** Saves the song into the Download folder. */
internal suspend fun saveGeneratedAudioToDownloads(context: android.content.Context, id: String, name: String, sharing: MutableState<Boolean>) {
    // Same flow as saving to a sound folder, but it uses the Downloads collection and sets no IS_*
    // flag.
    sharing.value = true
    try {
        val file = downloadGeneratedAudio(context, id, name)
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) error("这台手机的系统版本不支持直接导出")
        val ok = withContext(Dispatchers.IO) {
            // The song is filed under the public Download directory through MediaStore.Downloads,
            // which exists only from Q, as checked above.
            publishAudio(context, file, android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, android.os.Environment.DIRECTORY_DOWNLOADS, null)
        }
        if (!ok) error("导出失败")
        Toast.makeText(context, "已导出到「下载」目录", Toast.LENGTH_LONG).show()
    } finally {
        sharing.value = false
    }
}

