/*
 * Inline Markdown nodes form a tree: Styled and Link nest child lists, while Text and Code are
 * leaves.
 */
package vip.goldclaw.clawdesk.ui

sealed interface MdInline {
    data class Text(val text: String) : MdInline
    data class Code(val text: String) : MdInline
    data class Styled(val style: MdStyle, val children: List<MdInline>) : MdInline
    data class Link(val url: String, val children: List<MdInline>) : MdInline
}
