/*
 * Uploads a picked file on the IO dispatcher and stores the returned reference id, keeping busy
 * raised for the whole upload.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

private suspend fun pickReference(
    session: Api.FollowupSession,
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    reference: MutableState<String>
) {
    busy.value = true
    try {
        val id = withContext(Dispatchers.IO) { uploadReference(context, uri, session) }
        // Ignore the upload result if the session changed in the meantime
        if (Api.isSessionCurrent(session)) reference.value = id
    } finally {
        // Runs even when the upload throws, so busy always drops; the exception still reaches the
        // caller and reference keeps its old value.
        busy.value = false
    }
}
