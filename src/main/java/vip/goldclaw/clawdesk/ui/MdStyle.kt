/*
 * The three styles that an MdInline.Styled node applies to its children.
 */
package vip.goldclaw.clawdesk.ui

enum class MdStyle { Bold, Italic, Strike }
