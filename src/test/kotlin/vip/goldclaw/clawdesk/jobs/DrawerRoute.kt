/*
 * Opens the side drawer from the 菜单 button, scrolls its list to an entry and taps it, for job
 * tests that reach a screen through the drawer.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/** Opens the drawer from the top bar's 菜单, scrolls its list to the entry [label] and taps it. */
fun JobTest.openFromDrawer(label: String) {
    compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodesWithContentDescription("菜单")[0].performClick()
    waitForText("产物")
    // Pins the scrollable node that contains 产物 by its semantics id, so the scroll acts on the
    // drawer list rather than on another scrollable.
    val list = compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("产物"))).fetchSemanticsNodes()[0].id
    compose.onNode(SemanticsMatcher("drawer list") { it.id == list }).performScrollToNode(hasText(label))
    compose.onAllNodesWithText(label)[0].performClick()
    compose.waitForIdle()
}
