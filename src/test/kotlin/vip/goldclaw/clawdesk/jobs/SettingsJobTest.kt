package vip.goldclaw.clawdesk.jobs

import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.ui.ThemeState
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * The drawer's ⚙ opens Settings; picking 外观 → 黑暗 shows on the row (the theme's state) and is stored in the prefs file.
 * The avatar is removed on the server and locally; withdrawing the AI consent clears it on the server and
 * brings the consent gate back.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest : JobTest() {
    override fun seed() {
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        synchronized(server.lock) { user.avatar = jpeg.toByteArray(); user.avatarEtag = "\"seed\"" }
    }

    @Test fun appearanceAvatarAndConsent() {
        openSettings()

        // The avatar is removed on the server and from the local cache.
        compose.waitUntil(15_000) { Prefs.avatarFile.exists() }
        compose.onNodeWithContentDescription("更换头像").performClick()
        compose.onNodeWithText("移除头像").performClick()
        compose.waitForIdle()
        compose.waitUntil(15_000) { synchronized(server.lock) { user.avatar == null } }
        check(!Prefs.avatarFile.exists())

        tapRow("跟随系统")
        compose.onNodeWithText("黑暗").performClick()
        waitForText("黑暗")
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("跟随系统")).fetchSemanticsNodes().isEmpty() }
        val stored = context.getSharedPreferences("clawdesk", Context.MODE_PRIVATE).getString("appearance", null)
        assertEquals("dark", stored)
        assertEquals("dark", ThemeState.appearance) // the app's theme follows at once
        ThemeState.changeAppearance("system") // the theme state outlives the test

        // Withdrawing the AI consent clears it on the server and brings the consent gate back.
        tapRow("AI 处理同意")
        compose.onNodeWithText("撤回").performClick()
        waitForText("同意并继续")
        assertNull(synchronized(server.lock) { user.aiConsentVersion })
    }
}
