/*
 * One list entry: number and checked are nullable, and checked defaults to null.
 */
package vip.goldclaw.clawdesk.ui

data class MdListItem(val text: String, val number: Int?, val level: Int, val checked: Boolean? = null)
