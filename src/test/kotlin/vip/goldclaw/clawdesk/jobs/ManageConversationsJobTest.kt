package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.goldclaw.clawdesk.stubserver.StubServer

/** J12: from the drawer a conversation is pinned and archived, each saved on the server. */
@RunWith(RobolectricTestRunner::class)
// A taller screen so the drawer row is composed; renaming (a dialog with a text field) freezes
// Robolectric once a size qualifier is set (robolectric#8460), so rename and delete are not driven here.
@Config(qualifiers = "w411dp-h914dp")
class ManageConversationsJobTest : JobTest() {
    private lateinit var id: String
    override fun seed() = synchronized(server.lock) {
        id = server.nid("c")
        user.conversations[id] = JSONObject().put("id", id).put("title", "旧会话甲").put("pinned", false)
            .put("status", "active").put("updated_at", StubServer.now())
        Unit
    }
    private fun conv(key: String) = synchronized(server.lock) { user.conversations[id]!!.opt(key) }
    private fun menu(item: String) {
        compose.onAllNodesWithContentDescription("会话操作")[0].performClick()
        waitForText(item)
        compose.onNodeWithText(item).performClick()
    }

    @Test fun pinsAndArchives() {
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("菜单")[0].performClick()
        waitForText("旧会话甲")
        menu("置顶")
        compose.waitUntil(15_000) { conv("pinned") == true }
        menu("归档")
        compose.waitUntil(15_000) { conv("status") == "archived" }
    }
}
