/*
 * Seeds one conversation with a finished turn, then opens 第二大脑 from the drawer and corrects the
 * bullet built from that turn. It checks both the bullet shown and the correction stored on the
 * server.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.stubserver.newConversation
import vip.goldclaw.clawdesk.stubserver.runTurn

/** 第二大脑 lists a page built from the chat; a bullet corrected there is sent and shown fixed. */
@RunWith(RobolectricTestRunner::class)
class BrainJobTest : JobTest() {
    override fun seed() {
        synchronized(server.lock) {
            val c = server.newConversation(user, "饮品偏好")
            // Runs one turn in that conversation, dated a minute ago; its text becomes the bullet
            // that is edited below.
            server.runTurn(user, c.getString("id"), "我喜欢喝乌龙茶", emptyList(), System.currentTimeMillis() - 60_000)
        }
    }

    @Test fun opensAPageAndCorrectsABullet() {
        openFromDrawer("第二大脑")
        waitForText("列表")
        compose.onNodeWithText("列表").performClick()
        waitForText("饮品偏好")
        compose.onAllNodesWithText("饮品偏好")[0].performClick()
        waitForText("• 我喜欢喝乌龙茶")
        compose.onNodeWithText("• 我喜欢喝乌龙茶").performClick()
        waitForText("改成这样")
        compose.onNodeWithText("写成应该是什么").performTextInput("我喜欢喝红茶")
        compose.onNodeWithText("改成这样").performClick()
        waitForText("• 我喜欢喝红茶")
        @Suppress("UNCHECKED_CAST")
        val fixes = synchronized(server.lock) { user.extra["brain_fix"] as Map<String, JSONObject> }
        // The single stored fix maps the old bullet text to the new one inside its replace object.
        assertEquals("我喜欢喝红茶", fixes.values.single().getJSONObject("replace").getString("我喜欢喝乌龙茶"))
    }
}
