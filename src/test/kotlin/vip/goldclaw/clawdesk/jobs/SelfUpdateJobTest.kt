package vip.goldclaw.clawdesk.jobs

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.stubserver.Release
import vip.goldclaw.clawdesk.stubserver.publishRelease
import vip.goldclaw.clawdesk.update.AppUpdater
import java.time.Duration

/** A newer release published to the stand-in is offered by the update check (Settings → 立即更新). */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateJobTest : JobTest() {
    @Test fun newerReleaseIsOffered() {
        openSettings()
        val updater = ViewModelProvider(compose.activity)[AppUpdater::class.java]
        // The start's automatic check (none published yet) ends first; the looper clock moves only when told.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); !updater.checking }
        server.publishRelease(Release("1.0.14", 47, ByteArray(4096) { it.toByte() }))
        tapRow("立即更新")
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.onAllNodesWithText("发现新版本 1.0.14").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(47L, updater.release?.versionCode)
        waitForText("安装包", substring = true)
    }
}
