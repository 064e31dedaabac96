/*
 * Declares an enum with exactly three constants: Send, Edit and Cancel.
 */
package vip.goldclaw.clawdesk.ui

enum class HoldAction { Send, Edit, Cancel }
