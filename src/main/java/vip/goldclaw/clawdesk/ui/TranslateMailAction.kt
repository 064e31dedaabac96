/*
 * Fetches a translation of one mail on the IO dispatcher and reports the result through Compose
 * states. On success, the text is stored in MailboxNav.translation, keyed by the mail uid, and
 * shown. On failure, an error message is set.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

internal class TranslateMailAction(
    private val mail: Api.MailDetail,
    private val folder: String,
    private val translating: MutableState<Boolean>,
    private val showTranslation: MutableState<Boolean>,
    private val translateError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) { kotlin.runCatching { Api.translateMail(mail.uid, folder) } }
        // Cleared on both outcomes, so the progress state never stays on.
        translating.value = false
        if (result.isSuccess) {
            MailboxNav.translation = Pair(mail.uid, result.getOrThrow())
            showTranslation.value = true
        }
        // An ApiError with a message shows that message. Any other failure, or a null message,
        // shows the fixed text.
        result.exceptionOrNull()?.let { translateError.value = (it as? ApiError)?.message ?: "翻译失败,请稍后再试" }
    }
}
