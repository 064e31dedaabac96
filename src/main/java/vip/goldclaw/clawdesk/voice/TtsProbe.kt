package vip.goldclaw.clawdesk.voice

import android.util.Log
import kotlinx.coroutines.delay
import vip.goldclaw.clawdesk.Prefs

/** Debug TTS probe. When Prefs.debugTtsProbe is set, speaks it via `VoicePlayer.speak` after
 *  a 3s warm-up, waits until streaming of the probe ends, then logs under the tag `TTSPROBE`
 *  the first-audio time, total time, chunk count, saved parts, their durations, whether
 *  streaming failed and how many parts are cached.
 *
 *  If Prefs.debugTtsProbeStopMs is also set, VoicePlayer.stop() is called that many ms
 *  after speak started. */
suspend fun runTtsProbeIfRequested() {
    val text = Prefs.debugTtsProbe ?: return
    delay(3000)
    val t0 = System.currentTimeMillis()
    var finalNotes: List<VoiceNote>? = null
    // "tts-probe" is the key that the wait loop and the failed check below compare against.
    VoicePlayer.speak(text, "tts-probe") { _, notes, _ -> finalNotes = notes }
    // The stop delay starts once speak returns, while t0 was taken before it.
    Prefs.debugTtsProbeStopMs?.let {
        kotlinx.coroutines.delay(it)
        VoicePlayer.stop()
    }
    // Polls every 100 ms with no timeout, so the probe waits as long as streaming lasts.
    while (VoicePlayer.streamingKey == "tts-probe") kotlinx.coroutines.delay(100)
    val firstAudioMs = VoicePlayer.lastFirstAudioMs
    val totalMs = System.currentTimeMillis() - t0
    // The count is recomputed with the same cleanup and default limit, not reported by the player.
    val chunkCount = ReplyVoice.chunks(ReplyVoice.speechText(text)).size
    Log.i("TTSPROBE", "firstAudioMs=$firstAudioMs totalMs=$totalMs chunks=$chunkCount " +
        "savedParts=${finalNotes?.size} durationsMs=${finalNotes?.map { it.durationMs }} " +
        "failed=${VoicePlayer.streamErrorKey == "tts-probe"} " +
        "cached=${ReplyVoiceCache.notes(ReplyVoice.cacheKey(text))?.size}")
}
