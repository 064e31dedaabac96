/*
 * Fills the start-recording button with an icon, a gap and a label, and changes both icon and
 * label while the recorder is Starting. The children are emitted bare, so the caller's layout
 * arranges them.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.recording.LiveRecorder
import vip.goldclaw.clawdesk.recording.LiveRecorder.Phase

@Composable
internal fun RecordingEntryButtonContent(rec: LiveRecorder, c: ClawColors) {
    // While Starting, an 18dp spinner in the onAccent colour takes the icon's place.
    if (rec.phase == Phase.Starting) ClawSpinner(size = 18.dp, color = c.onAccent)
    else Icon(Icons.Filled.GraphicEq, null, modifier = Modifier.size(19.dp))
    Spacer(Modifier.width(8.dp))
    // Reads the phase again, matching the icon check.
    Text(
        if (rec.phase == Phase.Starting) "正在开始…" else "开始录音",
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
