package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import okhttp3.Call

// Click handler of a voice's preview button: hands the captured values to the picker's preview logic.
class VoicePickerPreviewAction(
    val id: String,
    val notes: SnapshotStateMap<*, *>,
    val scope: CoroutineScope,
    val previewingState: MutableState<*>,
    val previewJobState: MutableState<*>,
    val previewCall: Array<Call?>,
    val sample: String,
    val messageState: MutableState<*>,
) : () -> Any? {
    /**
     * previewCall is a one-slot array so the in-flight HTTP call can be stored where the disposer
     * can cancel it.
     */
    override fun invoke(): Any? =
        onVoicePreview(id, notes, scope, previewingState, previewJobState, previewCall, sample, messageState)
}
