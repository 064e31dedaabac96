/*
 * Returns the streamed transcript when finishStream yields one, else transcribes the WAV through
 * Api; anything thrown becomes Result.failure.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.voice.Dictation

internal fun endHoldTranscription(
  dictation: Dictation,
  wav: ByteArray,
  session: Api.FollowupSession?,
): Result<String> = try {
  val streamed = dictation.finishStream()
  Result.success(streamed ?: Api.transcribe(wav, session))
} catch (error: Throwable) {
  Result.failure(error)
}
