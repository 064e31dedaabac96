/*
 * Seeds a markdown note and an 8×8 PNG, then opens the note from 我的文件 → 全部文件 and checks its body
 * shows. It forwards the note through 更多 → 转发, and the chooser must wrap a send intent whose
 * stream uri has the .files authority. It then closes the preview, opens 照片.png, and waits for a
 * node described by that name.
 */
package vip.goldclaw.clawdesk.jobs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.stubserver.storeUpload
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** A file in 我的文件 opens in the preview (text body) and 转发 hands it to the chooser through the FileProvider; an image opens decoded. */
@RunWith(RobolectricTestRunner::class)
class PreviewJobTest : JobTest() {
    override fun seed() {
        // An 8×8 RGB image from java.awt is written out as PNG bytes, so the upload holds a real,
        // decodable picture.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        synchronized(server.lock) {
            server.storeUpload(user, "会议记录.md", "text/markdown", "第一项:预算\n第二项:排期".toByteArray())
            server.storeUpload(user, "照片.png", "image/png", png)
        }
    }

    @Test fun previewsAndForwardsAFile() {
        openFromDrawer("我的文件")
        waitForText("全部文件")
        compose.onNodeWithText("全部文件").performClick()
        waitForText("会议记录.md")
        compose.onNodeWithText("会议记录.md").performClick()
        waitForText("第二项:排期", substring = true)

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("转发").performClick()
        compose.waitForIdle()
        // nextStartedActivity takes the launch made by 转发; the chooser carries the actual send
        // intent in EXTRA_INTENT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${context.packageName}.files", uri.authority)

        // An image opens decoded: the picture is drawn.
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("照片.png").performClick()
        // A node whose content description contains 照片.png is taken as the drawn picture; the wait
        // fails after 15 s if no such node appears.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("照片.png", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
