package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vip.goldclaw.clawdesk.recording.LiveRecorder

@Composable
private fun RecordingEntrySheetButton(recorder: LiveRecorder, showConsent: MutableState<Boolean>, consentAccepted: MutableState<Boolean>) {
    val onStart: () -> Unit = remember(recorder) {
        {
            showConsent.value = false
            // consentAccepted is read when the button is clicked, not when the callback is
            // remembered, so start always gets the current consent choice.
            // A ticked consent is accepted on the server first; starting waits for that to succeed.
            recorder.launch { if (!consentAccepted.value || recorder.acceptConsent()) recorder.begin(null) }
        }
    }
    TextButton(onClick = onStart) { Text("确认开始") }
}
