/*
 * Streams one voice speaking the sample into memory, publishing the call in previewCall[0] so it
 * can be cancelled, then saves the PCM.
 */
package vip.goldclaw.clawdesk.ui

import java.io.ByteArrayOutputStream
import okhttp3.Call
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.voice.ReplyVoice

internal fun previewNote(sample: String, id: String, s: Api.FollowupSession, previewCall: Array<Call?>) = runCatching {
    val out = ByteArrayOutputStream()
    Api.streamSpeech(sample, { previewCall[0] = it }, voiceId = id, session = s) { out.write(it) }
    // Zero bytes gives a failed Result instead of a saved file.
    if (out.size() == 0) error("未收到试听音频")
    ReplyVoice.savePcm(out.toByteArray())
}
