/*
 * Renders the clarification card at the given index, but only when a followup session exists; with
 * a null session this item composes nothing. The refresh callback is remembered per counter state,
 * so it keeps its identity across recompositions.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ClarificationItem

@Composable
internal fun LazyItemScope.ClarificationListItem(
    index: Int,
    items: List<ClarificationItem>,
    clarificationSession: Api.FollowupSession?,
    clarificationRefresh: MutableIntState,
) {
    val item = items[index]
    if (clarificationSession != null) {
        val onRefresh = remember(clarificationRefresh) { { requestRefreshSecond(clarificationRefresh) } }
        ClarificationCard(item, clarificationSession, onRefresh)
    }
}
