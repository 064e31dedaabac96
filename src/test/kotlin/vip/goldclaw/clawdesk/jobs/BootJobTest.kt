/*
 * Seeds a 30-message conversation and marks it as the last one opened, then checks that startup
 * lands in it without the login or consent screens. It also checks that once the user scrolls up,
 * the thread does not jump back to the newest message.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.stubserver.StubServer
import vip.goldclaw.clawdesk.stubserver.newConversation

/** A saved session boots straight into its last conversation, past login and consent; scrolled up, the thread stays put. */
@RunWith(RobolectricTestRunner::class)
class BootJobTest : JobTest() {
    override fun seed() = synchronized(server.lock) {
        val id = server.newConversation(user, "长会话").getString("id")
        // Odd i give user messages and even i give assistant ones. Timestamps are a minute apart,
        // from 30 minutes ago for the first to 1 minute ago for the thirtieth, so 第30条 is the
        // newest.
        for (i in 1..30) user.messages[id]!! += JSONObject().put("id", server.nid("m")).put("role", if (i % 2 == 1) "user" else "assistant")
            .put("content", "第${i}条").put("created_at", StubServer.iso(System.currentTimeMillis() - (31 - i) * 60_000L))
        // Set so the app reopens this conversation at boot.
        Prefs.lastConversationId = id
    }

    @Test fun savedSessionOpensTheChat() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        check(compose.onAllNodes(androidx.compose.ui.test.hasText("获取验证码")).fetchSemanticsNodes().isEmpty())
        check(compose.onAllNodes(androidx.compose.ui.test.hasText("同意并继续")).fetchSemanticsNodes().isEmpty())

        waitForText("第30条")
        // Swiping down on the list that holds the newest message scrolls toward older ones.
        compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("第30条")))[0].performTouchInput { swipeDown() }
        // Advances the Compose clock by four seconds, so any delayed automatic scroll has run
        // before the check.
        compose.mainClock.advanceTimeBy(4_000)
        compose.waitForIdle()
        check(compose.onAllNodesWithText("第30条").fetchSemanticsNodes().isEmpty()) { "the thread went back to the bottom" }
        check(compose.onAllNodesWithContentDescription("回到底部").fetchSemanticsNodes().isNotEmpty())
    }
}
