/*
 * Injects a generated WAV file as the microphone input, turns voice replies on, then holds and
 * releases the talk button. The recognised text must reach the server as a turn, and the reply
 * must then be written as a voice file.
 */
package vip.goldclaw.clawdesk.jobs

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.Prefs
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/** Hold "按住 说话" (the injected WAV stands in for the mic), release: the recognised text goes out as a turn and its reply is read aloud. */
@RunWith(RobolectricTestRunner::class)
class DictationJobTest : JobTest() {
    override fun seed() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 16,000 samples at 16 kHz mono make one second of audio.
        val n = 16_000
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        // This is a 44-byte PCM WAV header. The RIFF size is 36 plus the 32,000 data bytes,
        // followed by a 16-byte fmt chunk: format 1, one channel, 16,000 Hz, 32,000 bytes per
        // second, 2-byte blocks and 16 bits per sample.
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16_000).putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        // A 440 Hz sine wave with amplitude 8000, well inside the 16-bit sample range.
        for (i in 0 until n) b.putShort((8000 * sin(2 * Math.PI * 440 * i / 16_000)).toInt().toShort())
        val wav = File(context.cacheDir, "inject.wav").apply { writeBytes(b.array()) }
        Prefs.debugInjectWav = wav.path
        Prefs.voiceReplyEnabled = true
    }

    @Test fun heldSpeechIsSent() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("语音输入").performClick()
        compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
        waitForText("松手 发送")
        // Real time passes while the button is held, so recording runs before the release.
        Thread.sleep(1500)
        compose.onNodeWithText("松手 发送").performTouchInput { up() }

        compose.waitUntil(30_000) { pump(); synchronized(server.lock) { user.tasks.isNotEmpty() } }
        val said = synchronized(server.lock) { user.tasks.values.single().userText }
        // On failure, the check reports the recognised text as its message.
        check(said.contains("秒的语音,音量")) { said }
        // With voice replies on, the reply to the dictated turn is read aloud once it has landed.
        compose.waitUntil(30_000) { pump(); File(context.cacheDir, "voice").listFiles().orEmpty().any { it.name.startsWith("reply-") && it.length() > 44 } }
    }
}
