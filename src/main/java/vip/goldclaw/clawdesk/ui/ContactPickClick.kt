/*
 * Click handler that hands the chosen contact's address to the onPick callback.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** 选中联系人后回调到 onPick(address)。 */
internal class ContactPickClick(
    private val onPick: (String) -> Unit,
    private val contact: Api.MailContact,
) : Function0<Unit> {
    override fun invoke() = onPick(contact.address)
}
