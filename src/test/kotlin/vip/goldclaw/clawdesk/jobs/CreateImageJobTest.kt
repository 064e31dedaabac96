/*
 * Opens the "+" menu, taps 创建图片 and waits up to five seconds for the composer field to hold the
 * drawing prompt. Nothing is sent to the server.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The "+" menu's 创建图片 pre-fills the composer with 帮我画一张图:. */
@RunWith(RobolectricTestRunner::class)
class CreateImageJobTest : JobTest() {
    @Test fun prefillsTheComposer() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("添加附件").performClick()
        waitForText("创建图片")
        compose.onNodeWithText("创建图片").performClick()
        // Matching the text-field action and the text on one node means text elsewhere on screen
        // cannot satisfy the wait.
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasText("帮我画一张图:")).fetchSemanticsNodes().isNotEmpty() }
    }
}
