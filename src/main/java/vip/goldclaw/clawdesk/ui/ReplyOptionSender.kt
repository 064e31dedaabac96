/*
 * Passes the chosen option text straight to the store to be sent.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.AppStore

/** 选项卡片的点击：把所选选项作为回答发送。 */
internal fun sendReplyOption(store: AppStore, option: String) {
    store.sendReplyOption(option)
}
