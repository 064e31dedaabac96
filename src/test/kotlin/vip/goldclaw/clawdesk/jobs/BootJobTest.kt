package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J01: a saved session boots straight into the chat, past login and consent. */
@RunWith(RobolectricTestRunner::class)
class BootJobTest : JobTest() {
    @Test fun savedSessionOpensTheChat() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        check(compose.onAllNodes(androidx.compose.ui.test.hasText("获取验证码")).fetchSemanticsNodes().isEmpty())
        check(compose.onAllNodes(androidx.compose.ui.test.hasText("同意并继续")).fetchSemanticsNodes().isEmpty())
    }
}
