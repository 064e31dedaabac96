/*
 * Returns the given Boolean unchanged, with no other effect.
 */
package vip.goldclaw.clawdesk.ui

internal fun passThroughFlag(value: Boolean): Boolean = value
