/*
 * Sends a second message while the first reply is still streaming, then checks that the server's
 * follow-up record changes state as the user acts on the queued card. seed lengthens each server
 * turn so the first reply keeps running. queue() brings both tests to the same point: exactly one
 * follow-up, in state "queued". Each test then deletes or steers that card and waits for the
 * server state to follow.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A message sent while a reply streams is queued as a follow-up card; deleting the card cancels it, steering it merges it into the running reply. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class QueuedFollowupJobTest : JobTest() {
    /**
     * A 20 s turn keeps the reply streaming long enough for the second send to arrive mid-reply.
     */
    override fun seed() { server.turnMillis = 20_000 }

    private fun send(text: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }
    /**
     * Gives null both when no follow-up exists yet and when there are several, so the waits keep
     * polling in either case.
     */
    private fun followup() = synchronized(server.lock) { user.followups.values.singleOrNull()?.optString("state") }

    private fun queue() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        send("先讲第一件事")
        // 停止 shows while the first reply streams, so the second message is sent during the turn
        // and becomes a follow-up.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isNotEmpty() }
        send("再补一句排队")
        waitForText("再补一句排队")
        compose.waitUntil(15_000) { followup() == "queued" }
    }

    @Test fun queuesThenCancels() {
        queue()
        compose.onNodeWithContentDescription("删除").performClick()
        compose.waitUntil(15_000) { followup() == "cancelled" }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("再补一句排队").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun queuesThenSteers() {
        queue()
        // Waits for the steer button to be enabled, not just present, before clicking it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("引导:立即送给管家,当前任务不中断") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("引导:立即送给管家,当前任务不中断").performClick()
        compose.waitUntil(15_000) { followup() == "steered" }
    }
}
