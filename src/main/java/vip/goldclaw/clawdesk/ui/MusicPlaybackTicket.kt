/*
 * Asks Api for a playback ticket for the given music id.
 */
package vip.goldclaw.clawdesk.ui

private suspend fun musicPlaybackTicket(id: String) = vip.goldclaw.clawdesk.net.Api.musicPlaybackTicket(id)
