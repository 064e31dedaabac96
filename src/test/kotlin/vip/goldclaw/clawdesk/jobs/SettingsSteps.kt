package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo

/** Shared by the settings job tests: the chat's 菜单 opens the drawer, its ⚙ (设置) opens Settings. */
fun JobTest.openSettings() {
    compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodesWithContentDescription("菜单")[0].performClick()
    compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("设置").fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodesWithContentDescription("设置")[0].performClick()
    waitForText("退出登录")
}

/** Scrolls the settings list to the row named [text] and taps it. */
fun JobTest.tapRow(text: String) {
    waitForText(text)
    compose.onNodeWithText(text).performScrollTo().performClick()
    compose.waitForIdle()
}
