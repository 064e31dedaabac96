/*
 * Runs a chat turn whose reply contains an e-mail draft, then confirms the draft from its card and
 * checks the action stored on the server. It uses compose, server, user and waitForText from
 * JobTest.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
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

/** A reply with an e-mail draft shows an action card; 发送 confirms it on the server and the card says 已发送. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ActionCardJobTest : JobTest() {
    @Test fun confirmsTheDraft() {
        // Waits until the composer's text field exists before typing into it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("写邮件给 bob@example.com 约明天开会")
        compose.onNodeWithContentDescription("发送").performClick()
        waitForText("电子邮件", ms = 30_000)
        waitForText("bob@example.com")
        // This 发送 is the card's text button, not the composer's send icon that was found by
        // content description above. Scrolling brings the card into view first.
        compose.onNodeWithText("发送").performScrollTo().performClick()
        waitForText("已发送", substring = true)
        // Reads the server state under its lock; single fails unless the turn produced exactly one
        // action.
        val a = synchronized(server.lock) { user.actions.values.single() }
        assertEquals("sent", a.optString("status"))
        assertEquals("bob@example.com", a.getJSONObject("email").getJSONArray("to").getString(0))
    }
}
