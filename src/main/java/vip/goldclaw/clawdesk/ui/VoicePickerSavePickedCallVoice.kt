/*
 * Saves the picked call voice, silently ignoring any failure from the API.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

private fun savePickedCallVoice(id: String, s: Api.FollowupSession) {
    runCatching { Api.saveCallVoice(id, s) }
}
