/*
 * Asks the store to interrupt the turn currently in progress.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.AppStore

/** 打断当前回合。 */
internal fun stopCurrentTurn(store: AppStore) {
    store.stopCurrentTurn()
}
