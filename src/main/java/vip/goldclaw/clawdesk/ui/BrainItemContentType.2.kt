package vip.goldclaw.clawdesk.ui

class BrainItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        // Every index gets null, so all items share one content type.
        return null
    }
}
