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
import java.util.UUID

@Composable
fun MusicScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tasks by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var devices by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var renameTarget by remember { mutableStateOf<JSONObject?>(null) }
    var renameText by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf<JSONObject?>(null) }
    var agreed by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var caption by remember { mutableStateOf("") }
    var lyrics by remember { mutableStateOf("") }
    var historyKind by remember { mutableStateOf("all") }
    var kind by remember { mutableStateOf("song") }
    var reference by remember { mutableStateOf<String?>(null) }
    var parent by remember { mutableStateOf<String?>(null) }
    // This key identifies one submission and stays fixed until that submission succeeds.
    var requestKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var next by remember { mutableStateOf<Int?>(null) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    var sharing by remember { mutableStateOf(false) }

    // Clears the previous error and shows any exception message from the block as the new one.
    fun action(block: suspend () -> Unit) {
        scope.launch {
            error = null
            try { block() } catch (e: Exception) { error = e.message }
        }
    }

    suspend fun load(cursor: Int = 0) {
        val page = withContext(Dispatchers.IO) { Api.musicTasks(cursor) }
        val items = page.optJSONArray("items")
        // items!! holds because a null array gives length 0 and the lambda never runs.
        val loaded = List(items?.length() ?: 0) { items!!.getJSONObject(it) }
        tasks = if (cursor == 0) loaded else tasks + loaded
        // isNull is true for an absent key as well as JSON null, so either one ends paging.
        next = if (page.isNull("next_cursor")) null else page.optInt("next_cursor")
        // Devices are refreshed only together with the first page.
        if (cursor == 0) devices = withContext(Dispatchers.IO) { Api.devices() }
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) MusicCompletionJob.start(context)
    }
    val source = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // With no follow-up session the picked file is ignored, with no upload and no error
            // shown.
            val session = Api.captureFollowupSession() ?: return@rememberLauncherForActivityResult
            action {
                busy = true
                try {
                    reference = withContext(Dispatchers.IO) { Api.uploadMusicReference(session, context, uri) }
                } finally {
                    busy = false
                }
            }
        }
    }
    LaunchedEffect(Unit) {
        try {
            consent = withContext(Dispatchers.IO) { Api.musicConsent() }
        } catch (e: Exception) {
            error = e.message
        }
        // Refresh every 5 seconds; skip the request while the screen is not resumed.
        while (isActive) {
            val owner = context as? LifecycleOwner
            // If the context is not a LifecycleOwner, the comparison is null == false, which is
            // false, so polling never pauses.
            if (owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == false) {
                delay(5000)
                continue
            }
            // load() with no cursor fetches the first page and replaces the whole list, so pages
            // appended through "加载更多" last only until the next tick.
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
                    // Changing kind drops the chosen audio, so cover and vocal require a fresh
                    // pick.
                    listOf("song" to "歌曲", "instrumental" to "纯音乐", "cover" to "翻唱", "vocal" to "人声编曲").forEach { (k,l) ->
                        ClawChip(kind == k, { kind = k; reference = null }, l)
                    }
                }
                // The caps here and below are 80, 4000 and 12000 characters, and longer pastes are
                // truncated.
                ClawTextField(title, { title = it.take(80) }, Modifier.fillMaxWidth(), label = { Text("标题") })
                ClawTextField(caption, { caption = it.take(4000) }, Modifier.fillMaxWidth(), label = { Text("歌词或描述") }, minLines = 3)
                if (kind != "instrumental") ClawTextField(lyrics, { lyrics = it.take(12000) }, Modifier.fillMaxWidth(), label = { Text(if (kind == "song") "歌词" else "风格或歌词") }, minLines = 3)
                val needsAudio = kind == "cover" || kind == "vocal"
                if (needsAudio) {
                    ClawSecondaryButton({ source.launch("audio/*") }, enabled = !busy) { Text(if (reference == null) "选择音频" else "重新选择音频") }
                    Text("请使用有权使用的音频，最多20MB。", style = MaterialTheme.typography.bodySmall)
                }
                // A null consent, before it loads or after a failure, also shows this block with
                // empty disclosure text.
                if (consent?.optBoolean("accepted") != true) {
                    Text(consent?.optString("disclosure") ?: "", style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { ClawCheck(agreed) { agreed = it }; Text("我已阅读并同意音乐处理说明") }
                }
                // Shown only after consent has loaded and reports creation unavailable.
                if (consent != null && consent?.optBoolean("available") != true) Text("音乐创作暂不可用，已生成作品仍可播放。", style = MaterialTheme.typography.bodySmall)
                Text("通常生成1–3分钟，不能精确指定时长。结果为 AI 创作。", style = MaterialTheme.typography.bodySmall)
                // && binds tighter than ||, so cover and vocal need both a reference and non-blank
                // lyrics, while song and instrumental need neither. Every kind needs a non-blank
                // caption, available consent, and either prior acceptance or the checkbox.
                val canSubmit = !busy && consent?.optBoolean("available") == true && (consent?.optBoolean("accepted") == true || agreed) && caption.isNotBlank() && (!needsAudio || reference != null && lyrics.isNotBlank())
                ClawButton({
                    action {
                        busy = true
                        try {
                            // org.json drops a key when it is put with a null value, so reference
                            // and parent are left out until they are set.
                            val request = JSONObject()
                                .put("kind", kind).put("title", title).put("caption", caption)
                                .put("lyrics", lyrics).put("reference", reference).put("parent", parent)
                                .put("request_key", requestKey)
                            withContext(Dispatchers.IO) { Api.createMusic(request) }
                            MusicCompletionJob.start(context)
                            // Marking consent accepted locally hides the disclosure and checkbox
                            // without fetching consent again.
                            consent = consent?.put("accepted", true)
                            title = ""; caption = ""; lyrics = ""; reference = null; parent = null
                            // The key changes only after a create succeeds, so a retry after a
                            // failure resends the same request_key.
                            requestKey = UUID.randomUUID().toString()
                            load()
                        } finally {
                            busy = false
                        }
                    }
                }, Modifier.fillMaxWidth(), canSubmit, RoundedCornerShape(16.dp), contentPadding = PaddingValues(vertical = 14.dp)) { Text(if (busy) "生成中…" else if (parent != null) "继续创作" else "生成") }
                if (parent != null) TextButton({ parent = null }) { Text("关闭") }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (sharing) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { ClawSpinner(Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); Text("正在准备分享文件…", style = MaterialTheme.typography.bodySmall) }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, and below that no prompt is
        // offered.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            TextButton({ permission.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("允许通知") }
        }
        Text("我的作品", style = MaterialTheme.typography.titleMedium)
        if (tasks.isEmpty()) Text("还没有音乐作品")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("all" to "全部作品", "song" to "歌曲", "instrumental" to "纯音乐", "cover" to "翻唱", "vocal" to "人声编曲").forEach { (k,l) -> ClawChip(historyKind == k, { historyKind = k }, l) }
        }
        val activeMusic by MusicPlaybackService.snapshot.collectAsState()
        tasks.filter { historyKind == "all" || it.getString("kind") == historyKind }.forEach { task ->
        val id = task.getString("id")
        val status = task.getString("status")
        val name = task.getString("title")
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
            val snapshot = activeMusic
            val current = snapshot?.takeIf { it.id == id }
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(name)
                    val label = when (status) {
                        "running" -> "生成中"
                        "downloading" -> "正在保存到该设备…"
                        "completed" -> if ((task.optString("caption").takeIf { it.isNotBlank() && it != "null" } ?: "").startsWith("已生成在")) "仅保存在生成设备" else "本机可播放"
                        else -> task.optString("error_message", "失败")
                    }
                    Text(label, style = MaterialTheme.typography.bodySmall)
                }
                // While playing, the button sends "pause" to the service. For any other state, or
                // with no snapshot, it loads this task, labelled 重播 if a snapshot for it already
                // exists.
                when (current?.state) { "preparing" -> CircularProgressIndicator(); "playing" -> TextButton({ context.startService(Intent(context, MusicPlaybackService::class.java).setAction("pause")) }) { Text("暂停") }
                    else -> TextButton({ MusicPlaybackService.load(context, task, true) }) { Text(current?.state?.let { "重播" } ?: "播放") } }
                task.optString("caption").takeIf { it.isNotBlank() && it != "null" }?.let { TextButton({ error = it }) { Text("为何不完整？") } }
                // The callback clears the spinner. A null result means no share file could be
                // prepared.
                TextButton({ sharing = true; MusicPlaybackService.saveForShare(context,task){sharing = false; if(it==null) Toast.makeText(context,"无法准备分享文件",Toast.LENGTH_LONG).show()} }) { Text("分享") }
                // Continuing sets parent and copies kind and title. The reference is cleared, so
                // cover and vocal need new audio.
                TextButton({ parent = id; kind = task.getString("kind"); title = name; reference = null }) { Text("续写") }
                TextButton({ renameText = name; renameTarget = task }) { Text("重命名") }
                TextButton({ deleting = task }) { Text("删除") }
            }
        }
        }
        next?.let { c -> TextButton({ action { load(c) } }) { Text("加载更多") } }
        Spacer(Modifier.height(24.dp))
    }
    renameTarget?.let { target ->
        ClawAlertDialog({ renameTarget = null },
            confirmButton = { TextButton({ action { withContext(Dispatchers.IO) { Api.renameMusic(target.getString("id"), renameText) }; renameTarget = null; load() } }) { Text("保存") } },
            dismissButton = { TextButton({ renameTarget = null }) { Text("取消") } },
            title = { Text("重命名") },
            text = { ClawTextField(renameText, { renameText = it.take(80) }) })
    }
    // Copying to a local lets doomed smart-cast to non-null. The delegated state property cannot
    // be smart-cast.
    val doomed = deleting
    // Playback is stopped only when the deleted task is the one the service currently holds.
    if (doomed != null) ClawAlertDialog({ deleting = null },
        confirmButton = { TextButton({ action { val t = doomed.getString("id"); withContext(Dispatchers.IO) { Api.deleteMusic(t) }; if (MusicPlaybackService.snapshot.value?.id == t) context.startService(Intent(context, MusicPlaybackService::class.java).setAction("stop")); deleting = null; load() } }) { Text("删除") } },
        dismissButton = { TextButton({ deleting = null }) { Text("取消") } },
        title = { Text("确定删除这首作品吗？") })
}
