/*
 * Seeds one mail addressed to the user's own mail address, opens 邮箱 from the drawer, reads it and
 * goes back. It then writes and sends a mail and checks that the last sent entry on the server
 * matches the typed fields.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.stubserver.mailAddress
import vip.goldclaw.clawdesk.stubserver.recordSentMail

/** Open 邮箱 from the drawer, read a mail in the inbox, write and send one. */
@RunWith(RobolectricTestRunner::class)
class MailboxJobTest : JobTest() {
    override fun seed() = synchronized(server.lock) {
        // The recipient is mailAddress(user), so this is the mail the first screen must list under
        // 周会纪要.
        server.recordSentMail(user, JSONObject().put("to", JSONArray().put(mailAddress(user)))
            .put("subject", "周会纪要").put("text", "明天十点在三楼开会"), null)
    }

    @Test fun readsAMailAndSendsOne() {
        openFromDrawer("邮箱")
        waitForText("周会纪要")
        compose.onNodeWithText("周会纪要").performClick()
        waitForText("明天十点在三楼开会")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        waitForText("周会纪要")
        compose.onNodeWithContentDescription("写信").performClick()
        waitForText("收件人")
        compose.onNodeWithText("收件人").performTextInput("friend@example.org")
        compose.onNodeWithText("主题").performTextInput("周末爬山")
        compose.onNodeWithText("正文").performTextInput("周六早上八点出发")
        compose.onNodeWithText("发送").performScrollTo().performClick()
        // The form counts as closed, and the send as done, once no 正文 field is left on screen.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("正文").fetchSemanticsNodes().isEmpty() }

        // The cast takes extra["mail"] as a list of JSONObject; only entries with folder "sent"
        // count, and last() is the one this send added.
        @Suppress("UNCHECKED_CAST")
        val sent = synchronized(server.lock) { (user.extra["mail"] as List<JSONObject>).filter { it.optString("folder") == "sent" } }
        assertEquals("周末爬山", sent.last().optString("subject"))
        assertEquals("friend@example.org", sent.last().optString("to"))
        assertEquals("周六早上八点出发", sent.last().optString("text"))
    }
}
