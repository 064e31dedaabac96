/*
 * Checks two drawer screens against two seeded uploads, one stored with the extra "outbound"
 * argument and one without. Under 产物 → 文本与代码 only 周报.txt may appear. In 我的文件, notes.md is deleted
 * by a long press and the 删除 1 项 confirmation.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.stubserver.storeUpload

/** 产物 lists a file a turn made, by folder; 我的文件 deletes an uploaded file in select mode. */
@RunWith(RobolectricTestRunner::class)
class FilesJobTest : JobTest() {
    override fun seed() {
        synchronized(server.lock) {
            server.storeUpload(user, "周报.txt", "text/plain", "本周完成三项".toByteArray(), "outbound")
            server.storeUpload(user, "notes.md", "text/markdown", "# 笔记".toByteArray())
        }
    }

    @Test fun listsOutputsAndDeletesAFile() {
        openFromDrawer("产物")
        waitForText("文本与代码")
        compose.onNodeWithText("文本与代码").performClick()
        waitForText("周报.txt")
        // notes.md was seeded without the "outbound" argument, so it must not show under this
        // folder.
        check(compose.onAllNodesWithText("notes.md").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("返回").performClick()
        waitForText("全部文件")
        compose.onNodeWithText("返回").performClick()

        openFromDrawer("我的文件")
        waitForText("全部文件")
        compose.onNodeWithText("全部文件").performClick()
        waitForText("notes.md")
        compose.onNodeWithText("notes.md").performTouchInput { longClick() }
        waitForText("删除 1 项")
        compose.onNodeWithText("删除 1 项").performClick()
        // Waits first on the server's files under its lock, then on the screen; the last check
        // proves the delete removed only the long-pressed file.
        compose.waitUntil(15_000) { synchronized(server.lock) { user.files.values.none { it.name == "notes.md" } } }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("notes.md").fetchSemanticsNodes().isEmpty() }
        check(synchronized(server.lock) { user.files.values.any { it.name == "周报.txt" } })
    }
}
