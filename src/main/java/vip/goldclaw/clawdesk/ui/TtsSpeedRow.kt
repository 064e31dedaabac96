/*
 * Builds a picker row from Prefs.TTS_SPEED_OPTIONS. Each option's numeric first value becomes a
 * string key, and the current speed is marked by the same toString form, so a speed of 1.0 matches
 * the key "1.0".
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.Prefs

/**
 * 设置主页「语音语速」选择器行 —— 语音回复和通话都用这个语速。
 *   选中后写回状态并存入 Prefs。TtsSpeedRow(ttsSpeed)() 调。
 */
class TtsSpeedRow(
    private val ttsSpeed: MutableState<Double>,
) {
    @Composable
    operator fun invoke() {
        SettingsPickerRow(
            Icons.Outlined.Speed,
            "语音语速",
            "语音回复和通话都用这个语速",
            Prefs.TTS_SPEED_OPTIONS.map { it.first.toString() to it.second },
            ttsSpeed.value.toString(),
            onSelect = { k ->
                k.toDoubleOrNull()?.let { v ->
                    ttsSpeed.value = v
                    // A key that does not parse as a Double is ignored. A parsed value updates the
                    // in-memory state first and is then saved to Prefs.
                    Prefs.ttsSpeed = v
                }
            },
        )
    }
}
