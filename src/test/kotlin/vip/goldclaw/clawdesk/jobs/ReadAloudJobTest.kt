package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Tapping 朗读 under a finished reply fetches its speech from /api/tts/speech and keeps it as a voice file. */
@RunWith(RobolectricTestRunner::class)
class ReadAloudJobTest : JobTest() {
    private fun voices() = File(context.cacheDir, "voice").listFiles().orEmpty().filter { it.name.startsWith("reply-") }

    @Test fun tappedReplyIsSpoken() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("你好")
        compose.onNodeWithContentDescription("发送").performClick()
        waitForText("收到:你好", substring = true, ms = 30_000)
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("朗读").fetchSemanticsNodes().isNotEmpty() }
        check(voices().isEmpty())
        compose.onNodeWithContentDescription("朗读").performClick()
        // The stand-in synthesises the reply (espeak-ng); the app saves the streamed PCM as WAV notes.
        compose.waitUntil(30_000) { pump(); voices().any { it.length() > 44 + 24000 } }
    }
}
