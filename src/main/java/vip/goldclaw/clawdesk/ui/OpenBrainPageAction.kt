/*
 * A no-argument click callback that holds one page and passes it to onOpen when invoked.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/**
 * 点百科目录行时，把该行的页面交给 [onOpen] 打开。
 */
internal class OpenBrainPageAction(
    private val onOpen: (Api.BrainPage) -> Unit,
    private val page: Api.BrainPage,
) : () -> Unit {
    override fun invoke() {
        onOpen(page)
    }
}
