/*
 * Forwards a conversation id string unchanged to onPick.
 */
package vip.goldclaw.clawdesk.ui

internal class SummaryPickAction(private val onPick: (String) -> Unit) : (String) -> Unit {
    override fun invoke(cid: String) {
        onPick(cid)
    }
}
