/*
 * Suspend function object that fetches a music playback ticket from Api for its captured ID, which
 * must be non-null.
 */
package vip.goldclaw.clawdesk.ui

import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.net.Api

internal class MusicPlaybackTicketRequest(private val id: String?) : suspend (CoroutineScope) -> Api.MusicTicket {
    override suspend fun invoke(scope: CoroutineScope): Api.MusicTicket {
        return Api.musicPlaybackTicket(id!!)
    }
}
