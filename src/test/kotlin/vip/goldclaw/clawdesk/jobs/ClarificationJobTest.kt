package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J09: the agent's clarification shows as a card; picking an option and 提交 answers it on the server and the card closes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ClarificationJobTest : JobTest() {
    @Test fun answersTheQuestion() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("问我 苹果 香蕉")
        compose.onNodeWithContentDescription("发送").performClick()
        waitForText("香蕉", ms = 30_000)
        compose.onNodeWithText("香蕉").performScrollTo().performClick()
        compose.onNodeWithText("提交").performScrollTo().performClick()
        compose.waitUntil(15_000) { synchronized(server.lock) { user.clarifications.values.single().optString("status") } == "answered" }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("里你指的是哪一个", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals("香蕉", synchronized(server.lock) { user.tasks.values.last().userText })
    }
}
