/*
 * Renders a text button that clears the cancel-confirmation flag and then starts the recorder's
 * cancel through rec.launch; the click lambda is remembered per recorder instance.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.goldclaw.clawdesk.recording.LiveRecorder

@Composable
internal fun LiveRecordingCancelButton(
    rec: LiveRecorder,
    confirmCancel: MutableState<Boolean>,
    c: ClawColors,
) {
    TextButton(onClick = remember(rec) { {
        confirmCancel.value = false
        rec.launch { rec.cancel() }
    } }) { Text("放弃,不生成纪要", color = c.badge) }
}
