/*
 * Sends a message asking for a page and waits up to 30 s for the reply's 打开 card, then opens it.
 * The sheet must show 你的原话 and 归档, and the server must record seen_revision 1 on the user's live
 * page.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A reply's live page card opens the page sheet with its sections and reports the page seen. */
@RunWith(RobolectricTestRunner::class)
class LivePageJobTest : JobTest() {
    @Test fun opensThePageFromTheReply() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("做个页面。今天开会。")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitUntil(30_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("打开")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("打开").performClick()
        waitForText("你的原话")
        waitForText("归档")
        // single() throws unless exactly one live page exists, so a send that made none or several
        // fails the test.
        compose.waitUntil(15_000) { synchronized(server.lock) { user.livePages.values.single().optInt("seen_revision") } == 1 }
    }
}
