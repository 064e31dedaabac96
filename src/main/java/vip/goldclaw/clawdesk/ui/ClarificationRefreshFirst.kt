/*
 * Increments the shared counter by one so its Compose readers see a change.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableIntState

internal fun requestRefresh(clarificationRefresh: MutableIntState) {
    clarificationRefresh.intValue += 1
}
