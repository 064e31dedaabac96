/*
 * Turns a per-item content-type function into an index lookup; an index outside items throws.
 */
package vip.goldclaw.clawdesk.ui

class ContentTypeWrapper<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
