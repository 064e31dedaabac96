/*
 * Settings row that toggles sound through the caller's state and saves each change to Prefs.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.Prefs

/** Sound toggle row; the switch and the row click both persist the new value. */
@Composable
internal fun SoundRowContent(sound: androidx.compose.runtime.MutableState<Boolean>) {
    // The row click flips the current value, and the switch passes its new value; both write the
    // state before Prefs, so the two match.
    SettingsRow(
        icon = Icons.AutoMirrored.Outlined.VolumeUp,
        title = "声音",
        subtitle = "发送 / 取消的提示音",
        trailing = { ClawSwitch(checked = sound.value, onCheckedChange = { sound.value = it; Prefs.soundEnabled = it }) },
        onClick = {
            sound.value = !sound.value
            Prefs.soundEnabled = sound.value
        },
    )
}
