/*
 * Adds addr as a mail contact on the IO dispatcher, named by newName's trimmed value; exceptions
 * come back as a failed Result.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/** 把 addr 加到通讯录,名称取 newName 去空白后的值。 */
internal suspend fun addMailContactTask(addr: String, newName: MutableState<String>): Result<Api.MailContact> =
    withContext(Dispatchers.IO) {
        runCatching { Api.addMailContact(newName.value.trim(), addr) }
    }
