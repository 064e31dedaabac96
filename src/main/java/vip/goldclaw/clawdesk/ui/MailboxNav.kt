/*
 * Holds mailbox navigation as process-wide Compose state: the folder, the search text, the opened
 * mail and a translation paired with an Int.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import vip.goldclaw.clawdesk.net.Api

object MailboxNav {
    var folder by mutableStateOf("inbox")
    var query by mutableStateOf("")
    var opened by mutableStateOf<Api.MailDetail?>(null)
    var translation by mutableStateOf<Pair<Int, Api.MailTranslation>?>(null)
    // 是否处于预览中；普通字段，不参与 Compose 重组。
    var previewing = false
    /**
     * Resets everything except previewing.
     */
    fun reset() { folder = "inbox"; query = ""; opened = null; translation = null }
}
