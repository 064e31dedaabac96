/*
 * Renders the voice entry of the settings screen. The label comes from the caller's voiceName
 * state, and a tap switches AppStore's settings sub-page.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import vip.goldclaw.clawdesk.AppStore

/**
 * 设置主页「音色」入口行 —— 显示当前选中的音色名(voiceName 空 → "默认"),
 *   点 → setSettingsPage("voice")。VoiceRow(store, voiceName)() 在 SettingsScreen 可组合作用域内调。
 */
class VoiceRow(
    private val store: AppStore,
    private val voiceName: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Reading the state's value inside the composable subscribes the row to it, so a new voice
        // name recomposes the row with the new label.
        val voice = voiceName.value
        SettingsRow(Icons.Outlined.GraphicEq, "音色",
            value = voice.ifEmpty { "默认" },
            showArrow = true,
            onClick = { store.settingsPage = "voice" })
    }
}
