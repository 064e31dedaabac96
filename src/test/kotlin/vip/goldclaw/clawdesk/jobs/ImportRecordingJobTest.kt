/*
 * Drives the audio import path twice through [pick]. An empty WAV must show its error row, which
 * then vanishes after 关闭. A six-second tone must reach 纪要生成中 and then 查看对话, which opens a
 * conversation whose text holds 录音纪要:周会. The system picker never really opens: [pick] reads the
 * started request and answers it itself with a FileProvider uri.
 */
package vip.goldclaw.clawdesk.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.stubserver.samplesPcm
import vip.goldclaw.clawdesk.stubserver.wavBytes

/** "+" → 录音转写 → 导入音频文件: an empty file shows its error and 关闭 clears the row; a short WAV uploads under its name and 查看对话 opens the conversation that holds its minutes. */
@RunWith(RobolectricTestRunner::class)
class ImportRecordingJobTest : JobTest() {
    private fun pick(name: String, bytes: ByteArray) {
        val file = File(context.filesDir, name).apply { writeBytes(bytes) }
        compose.onNodeWithContentDescription("添加附件").performClick()
        waitForText("录音转写")
        compose.onNodeWithText("录音转写").performClick()
        compose.onNodeWithText("导入音频文件").performClick()
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals("audio/*", picker.intent.type)
        val uri = FileProvider.getUriForFile(context, "vip.goldclaw.clawdesk.files", file)
        compose.runOnUiThread { compose.activity.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test fun importedFileEndsInMinutes() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        pick("空.wav", ByteArray(0))
        waitForText("空.wav · 这个文件是空的")
        compose.onNodeWithText("关闭").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("空.wav", substring = true).fetchSemanticsNodes().isEmpty() }

        // 6 * 16_000 = 96,000 samples is 6 s at 16 kHz of a 440 Hz tone at amplitude 8000, wrapped
        // as a 16 kHz WAV.
        pick("周会.wav", wavBytes(samplesPcm(ShortArray(6 * 16_000) { (8000 * sin(2 * Math.PI * 440 * it / 16_000)).toInt().toShort() }), 16_000))
        waitForText("周会.wav · 纪要生成中")
        // The follower looks again every 15 s on the main looper, whose clock moves only when told.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); compose.onAllNodesWithText("查看对话").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("查看对话").performClick()
        compose.waitForIdle()
        waitForText("录音纪要:周会", substring = true)
        // After the conversation opens, the 周会.wav row must go, just as the empty file's row did
        // after 关闭.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("周会.wav", substring = true).fetchSemanticsNodes().isEmpty() }
    }
}
