/*
 * Gives every directory row a null contentType; an index outside items still throws.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

/** 百科目录行的默认 contentType：每一行都是 null。 */
class BrainItemContentType(
    private val items: List<Api.BrainPage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
