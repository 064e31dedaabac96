package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.goldclaw.clawdesk.stubserver.StubServer

/** From the drawer a conversation is pinned and archived, another deleted after the confirmation, each saved on the server. */
@RunWith(RobolectricTestRunner::class)
// A taller screen so the drawer row is composed; renaming (a dialog with a text field) freezes
// Robolectric once a size qualifier is set (robolectric#8460), so rename is not driven here.
@Config(qualifiers = "w411dp-h914dp")
class ManageConversationsJobTest : JobTest() {
    private lateinit var id: String
    private lateinit var other: String
    override fun seed() = synchronized(server.lock) {
        other = seedConversation("旧会话乙", StubServer.iso(System.currentTimeMillis() - 3_600_000))
        id = seedConversation("旧会话甲", StubServer.now())
    }
    private fun seedConversation(title: String, updatedAt: String) = server.nid("c").also {
        user.conversations[it] = JSONObject().put("id", it).put("title", title).put("pinned", false)
            .put("status", "active").put("updated_at", updatedAt)
    }
    private fun conv(key: String, of: String = id) = synchronized(server.lock) { user.conversations[of]!!.opt(key) }
    private fun menu(item: String) {
        compose.onAllNodesWithContentDescription("会话操作")[0].performClick()
        waitForText(item)
        compose.onNodeWithText(item).performClick()
    }

    @Test fun pinsArchivesAndDeletes() {
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("菜单")[0].performClick()
        waitForText("旧会话甲")
        menu("置顶")
        compose.waitUntil(15_000) { conv("pinned") == true }
        menu("归档")
        compose.waitUntil(15_000) { conv("status") == "archived" }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("旧会话甲").fetchSemanticsNodes().isEmpty() }
        menu("删除")
        waitForText("删除这段会话?")
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.waitUntil(15_000) { conv("status", other) == "deleted" }
    }
}
