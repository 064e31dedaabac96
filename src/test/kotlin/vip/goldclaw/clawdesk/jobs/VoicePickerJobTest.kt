package vip.goldclaw.clawdesk.jobs

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import vip.goldclaw.clawdesk.Prefs

/** 音色 → a voice from the stand-in's list becomes the account's voice preference there and on the row. */
@RunWith(RobolectricTestRunner::class)
class VoicePickerJobTest : JobTest() {
    @Test fun pickedVoiceIsSaved() {
        openSettings()
        tapRow("音色")
        tapRow("粤语·男声")
        assertEquals("yue-m", Prefs.ttsVoiceId)
        // The save waits 400 ms on the main looper, whose clock Robolectric moves only when told.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            synchronized(server.lock) { user.extra["voice"] } == "yue-m"
        }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitForText("退出登录")
        waitForText("粤语·男声")
    }
}
