/*
 * Shows a non-error notice for an empty list, worded by whether the navigation query is blank.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 这个文件夹/搜索结果是空的。 */
internal class MailboxEmptyNotice(
    private val nav: MailboxNav,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Trimming first makes a query of only spaces count as empty.
        val query = nav.query.trim()
        val text = if (query.isEmpty()) "这个文件夹是空的。"
        else "没有匹配「$query」的邮件。"
        MailNotice(text, isError = false)
    }
}
