package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.ranges.coerceIn
import vip.goldclaw.clawdesk.music.MusicPlaybackService

/**
 * Shows a compact bar while a track has a title, plus a full-screen sheet when the service marks
 * the player as presented.
 */
@Composable
fun MusicMiniPlayer() {
    val snapshot by MusicPlaybackService.snapshot.collectAsState()
    val presented by MusicPlaybackService.playerPresented.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var sharing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Visibility lives in the service, not in local state, so dismissing must go through
    // dismissPlayer(). A blank title hides the sheet even while it is presented.
    if (presented && snapshot.title.isNotBlank()) ModalBottomSheet(onDismissRequest = { MusicPlaybackService.dismissPlayer() }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.92f).padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { ClawIconButton(onClick = { MusicPlaybackService.dismissPlayer() }, icon = { ClawIcon(ClawIconType.ChevronRight) }); Column(Modifier.weight(1f).padding(horizontal = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(snapshot.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("AI 创作音乐", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
                // The menu stays disabled while a share is in progress or when the track has no
                // taskId.
                var moreMenu by remember { mutableStateOf(false) }; Box { ClawIconButton(onClick = { moreMenu = true }, enabled = !sharing && snapshot.taskId.isNotBlank(), icon = { ClawIcon(ClawIconType.MoreVertical) }); DropdownMenu(expanded = moreMenu, onDismissRequest = { moreMenu = false }) { MusicMiniPlayerMenu(scope, context, snapshot, moreMenu, sharing, error) } }
            }
            Surface(modifier = Modifier.weight(1f).fillMaxWidth(), shape = RoundedCornerShape(20.dp), tonalElevation = 2.dp) {
                MusicMiniPlayerSheetCard(snapshot)
            }
            // A duration of 0 would give the slider an empty range, so it is floored at 1 and the
            // position is clamped into it. For example, duration 0 and position 500 give range
            // 0..1 and progress 1.
            val progress = snapshot.position.coerceIn(0, max(1, snapshot.duration))
            // Slider floats are truncated to Int before seeking, in the same units as
            // snapshot.position.
            ClawSlider(value = progress.toFloat(), onValueChange = { MusicPlaybackService.seek(it.toInt()) }, valueRange = 0f..max(1, snapshot.duration).toFloat())
            Row(verticalAlignment = Alignment.Top) { Text(musicTime(snapshot.position), modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall); Text(musicTime(snapshot.duration), style = MaterialTheme.typography.labelSmall) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                // Steps back 15_000 position units and stops at 0 instead of going negative.
                ClawIconButton(onClick = { MusicPlaybackService.seek(max(0, snapshot.position - 15_000)) }, modifier = Modifier.size(48.dp), icon = { ClawIcon(ClawIconType.SkipPrevious) })
                // Chooses pause or resume from the playing flag of the snapshot current at click
                // time.
                RoundIconButton(onClick = { if (snapshot.playing) MusicPlaybackService.pause() else MusicPlaybackService.resumePlayback() }, size = 72.dp, containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) { MusicMiniPlayerPlayIcon(snapshot) }
                // Steps forward 15_000 and caps at the duration. With duration 0 this seeks to 0.
                ClawIconButton(onClick = { MusicPlaybackService.seek(minOf(snapshot.duration, snapshot.position + 15_000)) }, modifier = Modifier.size(48.dp), icon = { ClawIcon(ClawIconType.SkipNext) })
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
    // The bar depends only on the title, so it stays visible under the sheet while the sheet is
    // open.
    if (snapshot.title.isNotBlank()) Surface(tonalElevation = 4.dp) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Text(snapshot.title, modifier = Modifier.weight(1f).clickable(onClickLabel = "打开音乐播放器") { MusicPlaybackService.openPlayer() }.padding(horizontal = 10.dp, vertical = 12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                ClawIconButton(onClick = { if (snapshot.playing) MusicPlaybackService.pause() else MusicPlaybackService.resumePlayback() }, icon = { MiniPlayerPlayIcon(snapshot) })
                ClawIconButton(onClick = { MusicPlaybackService.stop() }, icon = { ClawIcon(ClawIconType.Stop) })
            }
            // Uses the same floor-at-1 range as the sheet slider, so a zero duration cannot
            // produce an empty range.
            ClawSlider(value = snapshot.position.toFloat().coerceIn(0f, max(1, snapshot.duration).toFloat()), onValueChange = { MusicPlaybackService.seek(it.toInt()) }, valueRange = 0f..max(1, snapshot.duration).toFloat())
        }
    }
}
