/*
 * Sends feedback text as a support ticket on the IO dispatcher and reports the outcome through
 * callbacks.
 */
package vip.goldclaw.clawdesk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

internal suspend fun sendReport(
    text: String,
    onClose: () -> Unit,
    setResult: (String) -> Unit,
    setSending: (Boolean) -> Unit,
) { val r = withContext(Dispatchers.IO) { runCatching { Api.createSupportTicket("feedback", text) } };
    // On success, the thanks message stays visible for 900 ms before the page closes.
    if (r.isSuccess) { setResult("已发送,谢谢"); delay(900); onClose() }
    r.exceptionOrNull()?.let { setResult((it as? ApiError)?.message ?: "发送失败,请稍后再试") }
    setSending(false) }
