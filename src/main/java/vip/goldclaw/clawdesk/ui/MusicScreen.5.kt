package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.UUID
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.net.Api

internal fun miniPlayerVisible(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun setMiniPlayerVisible(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun miniPlayerTitle(state: androidx.compose.runtime.MutableState<String>): String = state.value

internal fun setMiniPlayerTitle(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

internal fun miniPlayerSnapshot(state: androidx.compose.runtime.State<vip.goldclaw.clawdesk.music.MusicPlaybackService.Snapshot?>): vip.goldclaw.clawdesk.music.MusicPlaybackService.Snapshot? = state.value

internal fun miniPlayerPlaying(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun musicTime(ms: Int): String {
    // Negative input shows "0:00". Minutes never wrap into hours, so 3_725_000 ms gives "62:05".
    val safe = ms.coerceAtLeast(0)
    val minutes = safe / 60000
    val seconds = safe / 1000 % 60
    return "%d:%02d".format(minutes, seconds)
}

private suspend fun shareMusicFile(context: android.content.Context, id: String, title: String) {
    val token = Prefs.token
    val file = withContext(Dispatchers.IO) {
        val root = File(context.cacheDir, "downloads/music-shares").apply { mkdirs() }
        // Drop shared files older than one day
        root.listFiles()?.filter {
            // 86_400_000 ms is 24 hours; every share first deletes older cached share folders.
            System.currentTimeMillis() - it.lastModified() > 86_400_000L
        }?.forEach { it.deleteRecursively() }
        // A fresh random folder per share lets the file keep the song title as its name without
        // clashing with earlier shares of the same title.
        val target = File(root, UUID.randomUUID().toString()).apply { mkdirs() }
            .resolve("${title.replace(Regex("[\\\\/:\\p{Cntrl}]"), "_").take(80).ifBlank { "AI 音乐" }}.mp3")
        Api.downloadMusic(id, target)
        target
    }
    // Abort if the token changed or was cleared while downloading, so a file fetched under one
    // login is never shared after another.
    if (token != Prefs.token || token.isNullOrEmpty()) {
        error("登录状态已更新，请重新分享")
    }
    // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
    // covers the cache path.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // The URI also goes in clipData so the read-grant flag reaches whichever app the chooser
    // picks.
    val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
        .setType("audio/mpeg")
        .putExtra(android.content.Intent.EXTRA_STREAM, uri)
        .putExtra(android.content.Intent.EXTRA_TITLE, title)
        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = android.content.ClipData.newRawUri(title, uri) }
    context.startActivity(android.content.Intent.createChooser(intent, "分享 AI 音乐 MP3"))
}

private suspend fun copyMusicLink(context: android.content.Context, id: String) {
    val token = Prefs.token
    val shared = withContext(Dispatchers.IO) {
        Api.request("POST", "/api/music/tasks/$id/share", timeoutSeconds = 20L)
    }
    // Same login check as the file share, done before touching the clipboard.
    if (token != Prefs.token || token.isNullOrEmpty()) {
        error("登录状态已更新，请重新分享")
    }
    // optString yields "null" text for a JSON null, so that counts as missing too. The fallback
    // throws JSONException when "path" is absent.
    val rawPath = shared.optString("page_path").takeUnless {
        it.isBlank() || it == "null"
    } ?: "${shared.getString("path")}/page"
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

private fun taskCardContent(s: String, i: Int, composer: Composer, i1: Int) { MusicTaskCard(s, composer, updateChangedFlags(i or 1)) }
