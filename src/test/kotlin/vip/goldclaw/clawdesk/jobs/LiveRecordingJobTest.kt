/*
 * Records a silent session end to end. seed grants RECORD_AUDIO and feeds the microphone only
 * zeros. The test ticks the consent box, starts recording and waits until the server has received
 * at least 3000 ms of audio, then ends it. The recording must then leave recording status without
 * being cancelled. A task must also exist for its conversation, and the no-sound notice must show.
 */
package vip.goldclaw.clawdesk.jobs

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.recording.LiveSilence

/** "+" → 录音转写, consent, record (the shadow mic, [feedMic], here silent), 结束并生成纪要: the parts reach the stand-in, the minutes land in the conversation and the no-sound notice shows. */
@RunWith(RobolectricTestRunner::class)
class LiveRecordingJobTest : JobTest() {
    override fun seed() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // from 0.0 to -1.0 is an empty range, so every sample read is 0.
        feedMic(0.0, -1.0)   // no sound at all
    }

    /**
     * Reads the user's one recording under the server lock; the result is null while there are
     * none or several.
     */
    @Suppress("UNCHECKED_CAST")
    private fun recording() = synchronized(server.lock) { (user.extra["recordings"] as? Map<String, JSONObject>)?.values?.singleOrNull() }

    @Test fun recordingEndsInMinutes() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("添加附件").performClick()
        waitForText("录音转写")
        compose.onNodeWithText("录音转写").performClick()
        waitForText("已告知在场的人并征得同意")
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        compose.onNodeWithText("开始录音").performClick()

        compose.waitUntil(20_000) { pump(); (recording()?.optJSONObject("live")?.optLong("received_ms") ?: 0) >= 3000 }
        // With the clock stopped, the animation no longer keeps compose busy. The next waits move
        // the main looper themselves through pump and 200 ms idleFor steps, and autoAdvance is
        // switched back on before the last text wait.
        compose.mainClock.autoAdvance = false   // the recording page animates for as long as it records
        compose.onNodeWithText("结束并生成纪要").performClick()
        compose.waitUntil(20_000) { pump(); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); recording()?.optString("status") != "recording" }
        val r = recording()!!
        check(r.optString("status") != "cancelled") { r.toString() }
        compose.waitUntil(15_000) { pump(); synchronized(server.lock) { user.tasks.values.any { it.conversationId == r.getString("conversation_id") } } }
        compose.mainClock.autoAdvance = true
        waitForText(LiveSilence.NO_SOUND_TEXT)
    }
}
