package vip.goldclaw.clawdesk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/**
 * The identity follow-up of [AppStore.onLoggedIn]. It resolves the session's identity on the IO
 * dispatcher, then applies it and finishes authentication. It applies nothing if the auth
 * generation changed or that session is no longer current.
 */
internal suspend fun AppStore.loggedInFollowup(generation: Int, session: Api.FollowupSession?) {
    val identity = withContext(Dispatchers.IO) { runCatching { Api.identity(session) } }.getOrNull()
    // Checked after the fetch, since a logout or new login can happen while it is suspended.
    if (generation != authGeneration || session == null || !Api.isSessionCurrent(session)) return
    identity?.let { applyIdentity(it) }
    // Runs even when the identity lookup failed and nothing was applied.
    afterAuthenticated()
}
