/*
 * Uploads the uri's content under the session and returns the response's id; getString throws if
 * id is absent.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.net.Uri
import vip.goldclaw.clawdesk.net.Api

internal suspend fun uploadReference(
    context: Context,
    uri: Uri,
    session: Api.FollowupSession
): String = vip.goldclaw.clawdesk.net.Api.uploadMusicReference(context, uri, session).getString("id")
