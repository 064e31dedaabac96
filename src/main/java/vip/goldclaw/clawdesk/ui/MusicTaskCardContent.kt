/*
 * Renders one music-generation task as a card: the task name beside a readable status label, the
 * task's caption, then controls that depend on the status. The class keeps the task JSON and many
 * state holders owned by the caller. The composable reads playback and sharing, and passes the
 * other holders on to helpers such as startTaskPlayback, shareGeneratedAudio, retryTask and
 * startNewVersion, most of them launched through musicScreenAction with the shared error state. A
 * succeeded task gets play, extract, share and more menus. A failed or cancelled task gets a retry
 * that starts a new version, and an unfinished task gets retry and cancel. Every task gets a
 * lyrics expander when it has lyrics, and a delete button.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import vip.goldclaw.clawdesk.music.MusicPlaybackService

/**
 * Holds no state of its own besides the constructor values. Every mutable value is a MutableState
 * passed in by the caller, so changes made here are seen by other composables that share the same
 * holders.
 */
@Suppress("LongMethod", "LambdaNamingOther", "FunctionNaming", "LongParameterList")
internal class MusicTaskCardContent(
    private val task: JSONObject,
    private val status: String,
    private val id: String,
    private val name: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val playback: State<MusicPlaybackService.Snapshot>,
    private val error: MutableState<String?>,
    private val sharing: MutableState<Boolean>,
    private val parent: MutableState<String?>,
    private val title: MutableState<String>,
    private val caption: MutableState<String>,
    private val lyrics: MutableState<String>,
    private val kind: MutableState<String>,
    private val reference: MutableState<String?>,
    private val devices: MutableState<List<JSONObject>>,
    private val tasks: MutableState<List<JSONObject>>,
    private val next: MutableState<Int?>,
    private val renameTarget: MutableState<JSONObject?>,
    private val renameText: MutableState<String>,
    private val deleting: MutableState<JSONObject?>,
) {
    /**
     * Declared as a ColumnScope extension, so callers must invoke it inside a ColumnScope through
     * with(instance) { Content() }, the same way this code uses MusicItemMenuContent further down.
     */
    @Composable
    @Suppress("CyclomaticComplexMethod", "FunctionNaming", "LongMethod")
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                // A status missing from this map falls back to the raw status string, so an
                // unrecognized value still shows as text instead of nothing.
                val statusLabel = mapOf(
                    "queued" to "等待创作",
                    "submitting" to "正在提交",
                    "submission_unknown" to "提交结果待确认，请勿重复提交",
                    "generating" to "正在创作",
                    "saving" to "正在保存",
                    "succeeded" to "已完成",
                    "failed" to "创作失败",
                    "cancelled" to "已取消",
                )[status] ?: status
                Text(
                    statusLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // JSONObject.getString throws when the key is absent, so every task passed in must
            // carry a caption.
            Text(
                task.getString("caption"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (status == "succeeded") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val snapshot = playback.value
                    // Both checks are needed: a snapshot whose id matches but whose title is blank
                    // counts as not loaded, so tapping play starts fresh playback instead of
                    // resuming.
                    val current = snapshot.taskId == id && snapshot.title.isNotBlank()
                    val isCurrentlyPlaying = current && snapshot.playing
                    // 本任务正在播放时暂停，已加载但暂停时继续并打开播放器，否则开始播放
                    val onPlay: () -> Unit = {
                        when {
                            isCurrentlyPlaying -> MusicPlaybackService.pause()
                            current -> {
                                MusicPlaybackService.resumePlayback()
                                MusicPlaybackService.openPlayer()
                            }
                            else -> musicScreenAction(scope, error) { startTaskPlayback(context, id, name, task) }
                        }
                    }
                    ClawSecondaryButton(
                        onClick = onPlay,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        // The label follows isCurrentlyPlaying alone, so a loaded but paused track
                        // shows the same label as one not yet loaded.
                        PlayButtonLabel(isCurrentlyPlaying)
                    }
                    Spacer(Modifier.width(4.dp))
                    // Keying remember on id resets the menu to closed when this card position is
                    // recomposed for a different task.
                    var actionMenuExpanded by remember(id) { mutableStateOf(false) }
                    Box {
                        // This button and every extract item are disabled while sharing is true.
                        // The same holder is passed to the share and save helpers, so one export
                        // at a time can be started from this card.
                        ClawIconButton(
                            onClick = { actionMenuExpanded = true },
                            enabled = !sharing.value,
                        ) {
                            Icon(Icons.Filled.Share, contentDescription = "提取音频")
                        }
                        DropdownMenu(
                            expanded = actionMenuExpanded,
                            onDismissRequest = { actionMenuExpanded = false },
                        ) {
                            // Each item closes the menu before launching its action, so the menu
                            // does not stay open while the work runs.
                            DropdownMenuItem(
                                text = { Text("提取铃声到「铃声」文件夹") },
                                onClick = {
                                    actionMenuExpanded = false
                                    musicScreenAction(scope, error) {
                                        shareGeneratedAudio(context, id, name, sharing, AudioShareDestination.RINGTONE)
                                    }
                                },
                                enabled = !sharing.value,
                            )
                            DropdownMenuItem(
                                text = { Text("提取铃声到「通知音」文件夹") },
                                onClick = {
                                    actionMenuExpanded = false
                                    musicScreenAction(scope, error) {
                                        // Same call as the ringtone item, differing only in the
                                        // destination argument.
                                        shareGeneratedAudio(
                                            context,
                                            id,
                                            name,
                                            sharing,
                                            AudioShareDestination.NOTIFICATION,
                                        )
                                    }
                                },
                                enabled = !sharing.value,
                            )
                            DropdownMenuItem(
                                text = { Text("提取铃声到「闹钟」文件夹") },
                                onClick = {
                                    actionMenuExpanded = false
                                    musicScreenAction(scope, error) {
                                        shareGeneratedAudio(context, id, name, sharing, AudioShareDestination.ALARM)
                                    }
                                },
                                enabled = !sharing.value,
                            )
                            DropdownMenuItem(
                                text = { Text("导出到「下载」目录") },
                                onClick = {
                                    actionMenuExpanded = false
                                    musicScreenAction(scope, error) {
                                        // Downloads export goes through its own helper, which
                                        // takes no AudioShareDestination.
                                        saveGeneratedAudioToDownloads(context, id, name, sharing)
                                    }
                                },
                                enabled = !sharing.value,
                            )
                        }
                    }
                    // Called without a destination, so shareGeneratedAudio uses its default for
                    // this argument.
                    ClawIconButton(
                        onClick = { musicScreenAction(scope, error) { shareGeneratedAudio(context, id, name, sharing) } },
                        enabled = !sharing.value,
                    ) {
                        Icon(Icons.Filled.Send, contentDescription = "分享到其他应用")
                    }
                    Spacer(Modifier.weight(1f))
                    // The State object is kept alongside the delegated var because
                    // MusicItemMenuContent receives moreMenuState itself, which lets its items
                    // close this same menu.
                    val moreMenuState = remember(id) { mutableStateOf(false) }
                    var moreMenu by moreMenuState
                    Box {
                        ClawIconButton(onClick = { moreMenu = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(
                            expanded = moreMenu,
                            onDismissRequest = { moreMenu = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text("加入队列") },
                                onClick = {
                                    moreMenu = false
                                    musicScreenAction(scope, error) {
                                        // Adding to the queue reuses retryTask, the same call as
                                        // the retry button shown for unfinished tasks.
                                        retryTask(id, devices, tasks, next)
                                    }
                                },
                            )
                            // Those menu items are rendered inside this DropdownMenu's
                            // ColumnScope. They get the draft-editing and rename holders that this
                            // class received from its caller.
                            with(MusicItemMenuContent(moreMenuState, id, name, task, scope, parent, title, caption, lyrics, kind, reference, devices, tasks, next, error, renameTarget, renameText)) { Content() }
                        }
                    }
                }
            }
            // Unlike the other actions, startNewVersion is called directly rather than through
            // musicScreenAction. It receives the draft holders (parent, title, caption, lyrics,
            // kind, reference) rather than the task lists.
            if (status == "failed" || status == "cancelled") {
                TextButton(
                    onClick = { startNewVersion(id, name, task, parent, title, caption, lyrics, kind, reference) },
                    contentPadding = PaddingValues(0.dp),
                ) { Text("重试") }
            }
            // Lyrics start collapsed and, like the menus, reset when id changes.
            var expanded by remember(id) { mutableStateOf(false) }
            // A blank lyrics string hides the whole lyrics row, not just its body.
            val taskLyrics = task.getString("lyrics")
            if (taskLyrics.isNotBlank()) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { expanded = !expanded }
                            .padding(vertical = 6.dp, horizontal = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "歌词 · AI 创作",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    val chevron = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore
                    val tint = MaterialTheme.colorScheme.onSurfaceVariant
                    Icon(chevron, contentDescription = null, tint = tint)
                }
                if (expanded) {
                    SelectionContainer {
                        // TaskLyrics receives the whole task JSON. SelectionContainer lets the
                        // user select and copy the expanded text.
                        TaskLyrics(task)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every status outside these three, including queued, submitting,
                // submission_unknown, generating, saving and any unrecognized value, shows retry
                // and cancel.
                if (status !in listOf("succeeded", "failed", "cancelled")) {
                    TextButton(
                        onClick = { musicScreenAction(scope, error) { retryTask(id, devices, tasks, next) } },
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("重试") }
                    // MusicTaskCancel is constructed and then invoked at once through its trailing
                    // (), inside the same musicScreenAction wrapper as retry.
                    TextButton(onClick = { musicScreenAction(scope, error) { MusicTaskCancel(id, devices, tasks, next)() } }) { Text("取消") }
                }
                Spacer(Modifier.weight(1f))
                // Delete only stores this task in deleting. Nothing is removed here, so whatever
                // observes deleting decides what happens next.
                TextButton(onClick = { deleting.value = task }) { Text("删除") }
            }
        }
    }
}
