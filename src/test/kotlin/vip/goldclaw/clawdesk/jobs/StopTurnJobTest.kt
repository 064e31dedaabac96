/*
 * Sends a message while each server turn lasts 20 s, taps 停止 once it appears, and expects 已停止 in
 * the chat and the single server task marked stopped.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stop during a streaming reply cancels the task on the server and marks the turn 已停止. */
@RunWith(RobolectricTestRunner::class)
class StopTurnJobTest : JobTest() {
    /**
     * The long turn keeps the reply streaming so 停止 is still there to tap.
     */
    override fun seed() { server.turnMillis = 20_000 }

    @Test fun stopEndsTheTurn() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("讲一个很长的故事")
        compose.onNodeWithContentDescription("发送").performClick()
        // 停止 exists only while a reply streams, so clicking before it appears would find no node.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("停止").performClick()
        waitForText("已停止", substring = true)
        // single() also fails the test if the send created more than one task.
        assertTrue(synchronized(server.lock) { user.tasks.values.single().stopped })
    }
}
