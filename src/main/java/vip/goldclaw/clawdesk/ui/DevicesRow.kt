/*
 * Renders a settings row with a chevron. A tap assigns Route.Devices to the shared AppStore's
 * route and changes no other store field, so this row holds no state of its own.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speaker
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Route

/**
 * 设置主页「我的设备」入口行（chevron 进设备列表） —— onClick 推 Route.Devices。
 *   DevicesRow(store)() 调。
 */
class DevicesRow(
    private val store: AppStore,
) {
    @Composable
    operator fun invoke() {
        SettingsRow(Icons.Outlined.Speaker, "我的设备", showArrow = true) {
            store.route = Route.Devices
        }
    }
}
