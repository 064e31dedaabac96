/*
 * Submits feedback text from Settings and checks that the server holds exactly one ticket, of kind
 * feedback, carrying that exact text.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 应用问题反馈 → text → 提交 reaches the stand-in as a feedback ticket, then the page closes. */
@RunWith(RobolectricTestRunner::class)
class ReportIssueJobTest : JobTest() {
    @Test fun feedbackBecomesATicket() {
        openSettings()
        tapRow("应用问题反馈")
        waitForText("请描述遇到的问题或建议")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("语音按钮有时没反应")
        compose.onNodeWithText("提交举报").performClick()
        // 退出登录 appears again once the feedback page has closed and Settings shows.
        waitForText("退出登录")
        // single() fails the test if submitting created no ticket or more than one.
        val t = synchronized(server.lock) { user.tickets.single() }
        assertEquals("feedback", t.getString("kind"))
        assertEquals("语音按钮有时没反应", t.getString("content"))
    }
}
