/*
 * Performs the same one-step increment as requestRefresh on whatever counter the caller passes.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableIntState

internal fun requestRefreshSecond(clarificationRefresh: MutableIntState) {
    clarificationRefresh.intValue += 1
}
