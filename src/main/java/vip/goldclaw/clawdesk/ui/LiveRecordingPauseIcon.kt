/*
 * Draws the pause/resume icon from the recorder's current phase; it keeps no state and handles no
 * clicks.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.goldclaw.clawdesk.recording.LiveRecorder
import vip.goldclaw.clawdesk.recording.LiveRecorder.Phase

@Composable
internal fun LiveRecordingPauseIcon(rec: LiveRecorder) {
    // Icon and description name the next action: Paused shows play labelled as resume, and every
    // other phase shows pause.
    Icon(
        imageVector = if (rec.phase == Phase.Paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
        contentDescription = if (rec.phase == Phase.Paused) "继续录音" else "暂停录音",
        modifier = Modifier.size(28.dp),
    )
}
