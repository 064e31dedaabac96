/*
 * Fills a lazy list with one row per conversation. DrawerConversationItems holds the drawer's
 * list, store, callbacks and state holders. When it is invoked with a LazyListScope, it forwards
 * them to drawerLazyContent, which registers items.size entries. Each row gets the same three
 * MutableState holders, so rename and delete requests are written to state owned outside the list.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.Route
import vip.goldclaw.clawdesk.net.Api

// Builds the drawer's lazy list content from the captured drawer state.
class DrawerConversationItems(
    private val items: List<Api.Conversation>,
    private val store: AppStore,
    private val haptics: HapticFeedback,
    private val onPick: (String) -> Unit,
    private val colorScheme: ColorScheme,
    private val onRoute: (Route) -> Unit,
    private val renameText: MutableState<String>,
    private val renameTarget: MutableState<Api.Conversation?>,
    private val pendingDelete: MutableState<Api.Conversation?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        drawerLazyContent(
            items, store, haptics, onPick, colorScheme, onRoute, renameText, renameTarget, pendingDelete, scope
        )
    }
}

/** 抽屉列表里的会话行：每条会话一行，置顶、重命名、归档、删除都在行内菜单里。 */
private fun drawerLazyContent(
    items: List<Api.Conversation>,
    store: AppStore,
    haptics: HapticFeedback,
    onPick: (String) -> Unit,
    colorScheme: ColorScheme,
    onRoute: (Route) -> Unit,
    renameText: MutableState<String>,
    renameTarget: MutableState<Api.Conversation?>,
    pendingDelete: MutableState<Api.Conversation?>,
    scope: LazyListScope,
) {
    // Each key is "conv-" plus the id, so id "42" becomes "conv-42"; duplicate ids would give
    // duplicate keys, which Compose lazy lists reject at runtime.
    scope.items(items.size, key = { "conv-${items[it].id}" }) { i ->
        DrawerThreadItem(i, items, onPick, store, renameText, renameTarget, pendingDelete)
    }
}
