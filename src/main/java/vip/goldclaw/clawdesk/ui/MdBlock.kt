/*
 * Block-level nodes of parsed Markdown. Because the interface is sealed, a `when` over MdBlock can
 * cover every case without an else branch.
 */
package vip.goldclaw.clawdesk.ui

sealed interface MdBlock {
    data class Paragraph(val text: String) : MdBlock
    data class Heading(val level: Int, val text: String) : MdBlock
    data class ListBlock(val items: List<MdListItem>) : MdBlock
    data class Quote(val text: String) : MdBlock
    data class Code(val text: String, val lang: String) : MdBlock
    data class Table(val header: List<String>, val aligns: List<MdAlign>, val rows: List<List<String>>) : MdBlock
    /**
     * Rule carries no data, so one shared object stands for every occurrence.
     */
    object Rule : MdBlock
    data class File(val name: String, val id: String) : MdBlock
    data class PlaceCard(val name: String, val city: String) : MdBlock
    data class MapCard(
        val lat: Double,
        val lng: Double,
        val title: String,
        val address: String,
    ) : MdBlock
}
