package vip.goldclaw.clawdesk.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun RenameButton(
    scope: CoroutineScope,
    task: JSONObject,
    renameText: MutableState<String>,
    renameTarget: MutableState<JSONObject?>,
    devices: MutableState<List<JSONObject>>,
    tasks: MutableState<List<JSONObject>>,
    next: MutableState<Int?>,
    error: MutableState<String?>
) {
    TextButton(onClick = {
        musicScreenAction(scope, error) {
            // A throw from renameSubmit goes to musicScreenAction along with error, and renameTarget
            // then stays set with no reload.
            renameSubmit(task, renameText, renameTarget, devices, tasks, next)
        }
    }) { Text("\u786e\u8ba4") }
}

