/*
 * Callback that asks LivePageCenter to open the summary's page by its id.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.cards.LivePageSummary

internal class OpenLivePageAction(private val page: LivePageSummary) : () -> Unit {
    override fun invoke() {
        LivePageCenter.open(page.id)
    }
}
