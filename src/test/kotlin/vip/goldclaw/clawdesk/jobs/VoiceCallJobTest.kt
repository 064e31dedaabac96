package vip.goldclaw.clawdesk.jobs

import android.Manifest
import android.app.Application
import android.view.WindowManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A call over /api/voice/session: the user speaks (a tone through the shadow mic, [feedMic]), the agent's turn lands in a conversation; after hanging up the screen may sleep again. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallJobTest : JobTest() {
    override fun seed() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedMic(2.0, 3.2)   // 2 s of silence, 1.2 s of speech, then silence
    }

    @Test fun spokenTurnReachesTheAgent() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("语音通话", substring = true)).performClick()
        waitForText("正在听,说吧")
        compose.waitUntil(30_000) { pump(); synchronized(server.lock) { user.tasks.isNotEmpty() } }
        val said = synchronized(server.lock) { user.tasks.values.single() }
        check(said.userText.contains("秒的语音")) { said.userText }

        compose.onNode(hasContentDescription("挂断")).performClick()
        compose.waitUntil(15_000) { pump(); compose.onAllNodes(hasContentDescription("挂断")).fetchSemanticsNodes().isEmpty() }
        pump()
        assertEquals(0, compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
