package vip.goldclaw.clawdesk.cards

/** Minimal body section. */
data class LivePageSection(val heading: String?, val items: List<Item>) {
    /**
     * note stays null when the item arrived as a bare string instead of an object.
     */
    data class Item(val text: String, val note: String?)
}
