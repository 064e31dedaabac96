package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.recording.LiveRecorder
import vip.goldclaw.clawdesk.update.AppUpdater

/**
 * 设置页「检查更新」主动检查入口的一行 —— 点 → AppUpdater.manualCheck,有提示文字则 Toast。
 *   CheckUpdateRow(updater, context)() 调。
 */
class CheckUpdateRow(
    private val updater: AppUpdater,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // LiveRecorder.isActive is read on each tap, not at composition, so the check sees the
        // current state. A null result shows no Toast.
        SettingsRow(Icons.Outlined.SystemUpdate, "检查更新", showArrow = true, onClick = {
            updater.manualCheck(LiveRecorder.isActive)?.let {
                Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
