/*
 * Suspending add routine for the mail contact list: it posts the new contact off the main thread,
 * then updates the shared Compose states that the screen reads.
 */
package vip.goldclaw.clawdesk.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * 新增通讯录联系人。成功后清空两个输入框并重新拉取列表。
 */
internal suspend fun addMailContact(
    addr: String,
    newName: androidx.compose.runtime.MutableState<String>,
    adding: androidx.compose.runtime.MutableState<Boolean>,
    newAddr: androidx.compose.runtime.MutableState<String>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    contacts: androidx.compose.runtime.MutableState<List<Api.MailContact>>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    val addResult = withContext(Dispatchers.IO) {
        // runCatching turns a thrown error into a failed Result, so a network failure reaches the
        // else branch instead of escaping.
        runCatching { Api.addMailContact(newName.value, addr) }
    }
    // Cleared before either branch, so the spinner stops on success and on failure.
    adding.value = false
    if (addResult.isSuccess) {
        // 成功后清空输入框并刷新列表。
        newName.value = ""
        newAddr.value = ""
        loadMailContacts(loading, contacts, error)
    } else {
        val err = addResult.exceptionOrNull()
        val msg =
            (err as? ApiError)?.message ?: "添加失败"
        error.value = msg
    }
}
