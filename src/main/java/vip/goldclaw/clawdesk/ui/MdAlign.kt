/*
 * Three alignment choices, Start, Center and End, in that order.
 */
package vip.goldclaw.clawdesk.ui

enum class MdAlign { Start, Center, End }
