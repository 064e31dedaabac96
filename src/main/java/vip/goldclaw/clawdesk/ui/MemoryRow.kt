/*
 * Renders a settings row with the fixed value 第二大脑 and a chevron. A tap changes two AppStore
 * fields, in a set order.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.runtime.Composable
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Route

/**
 * 设置主页「记忆」入口行 —— 点 → 清空旧页并切到第二大脑(Route.Brain)。
 *   MemoryRow(store)() 调。
 */
class MemoryRow(
    private val store: AppStore,
) {
    @Composable
    operator fun invoke() {
        // brainPage is cleared before route is switched, so when the route becomes Route.Brain no
        // page from an earlier visit is still set.
        SettingsRow(Icons.Outlined.Psychology, "记忆", value = "第二大脑",
            showArrow = true,
            onClick = {
                store.brainPage = null
                store.route = Route.Brain
            })
    }
}
