/*
 * Click handler for a contact row's delete action; the shared deleting state names the one contact
 * whose row shows a spinner.
 */
package vip.goldclaw.clawdesk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * 删除联系人 click handler。通过 deleting 显示行内 spinner，删除后刷新列表。
 */
internal class ContactDeleteClick(
    private val contact: Api.MailContact,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val deleting: androidx.compose.runtime.MutableState<String?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val contacts: androidx.compose.runtime.MutableState<List<Api.MailContact>>,
) : Function0<Unit> {
    override fun invoke() {
        // Setting the id before launching switches this row's DeleteContactIcon to its spinner at
        // once, and a click on another row replaces the id.
        deleting.value = contact.id
        error.value = null
        scope.launch {
            val res =
                withContext(Dispatchers.IO) {
                    runCatching { Api.deleteMailContact(contact.id) }
                }
            deleting.value = null
            if (res.isFailure) {
                val err = res.exceptionOrNull()
                error.value = (err as? ApiError)?.message ?: "删除失败"
            }
            // The list reloads after a failure too, so the rows match the server whichever way the
            // delete went.
            loadMailContacts(loading, contacts, error)
        }
    }
}
