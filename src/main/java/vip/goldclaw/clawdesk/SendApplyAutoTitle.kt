/*
 * Applies the automatic title for cid, with titleAtTurnStart, only while store.authGeneration
 * matches accountGeneration.
 */
package vip.goldclaw.clawdesk

internal fun sendApplyAutoTitle(
    store: AppStore,
    accountGeneration: Int,
    cid: String,
    title: String,
    titleAtTurnStart: String,
) {
    if (store.authGeneration == accountGeneration) {
        store.applyAutoTitle(cid, title, titleAtTurnStart)
    }
}
