/*
 * Hands cards to applyCards under the reply id only when authGeneration equals accountGeneration.
 */
package vip.goldclaw.clawdesk

import vip.goldclaw.clawdesk.cards.TurnCards

internal fun sendApplyTurnCards(
    store: AppStore,
    accountGeneration: Int,
    replyMsg: ChatMsg,
    cards: TurnCards,
) {
    if (store.authGeneration == accountGeneration) store.applyCards(replyMsg.id, cards)
}
