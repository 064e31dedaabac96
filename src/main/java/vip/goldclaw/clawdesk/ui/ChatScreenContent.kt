package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Route

/**
 * 顶栏下方的页面：按 [AppStore.route] 切换。
 * Chat 是对话线程、排队卡片与输入区；其余路由各自的页面。
 */
@Composable
fun ChatScreenContent(store: AppStore, padding: PaddingValues, onAudio: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        when (store.route) {
            Route.Chat -> Column(Modifier.fillMaxSize().consumeWindowInsets(padding).imePadding()) {
                Thread(store, Modifier.weight(1f).fillMaxWidth())
                MusicMiniPlayer()
                QueueCardStack(store)
                Composer(store, onCall = onAudio)
            }
            Route.Music -> Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) { MusicScreen() }
                MusicMiniPlayer()
            }
            Route.Mailbox -> MailboxScreen(store)
            Route.Reminders -> RemindersScreen()
            Route.Brain -> BrainScreen(store)
            Route.Skills -> SkillsScreen()
            Route.Outputs -> FilesScreen(store, outputs = true)
            Route.MyFiles -> FilesScreen(store, outputs = false)
            Route.Devices -> DevicesScreen()
            Route.Settings -> SettingsScreen(store)
        }
    }
}
