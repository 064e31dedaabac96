package vip.goldclaw.clawdesk.jobs

import android.app.job.JobScheduler
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.goldclaw.clawdesk.task.TaskClarificationJob

/** The agent's clarification shows as a card; picking an option and 提交 answers it on the server, the card closes and the continuation's reply shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ClarificationJobTest : JobTest() {
    @Test fun answersTheQuestion() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("问我 苹果 香蕉")
        compose.onNodeWithContentDescription("发送").performClick()
        waitForText("香蕉", ms = 30_000)
        compose.onNodeWithText("香蕉").performScrollTo().performClick()
        compose.onNodeWithText("提交").performScrollTo().performClick()
        compose.waitUntil(15_000) { synchronized(server.lock) { user.clarifications.values.single().optString("status") } == "answered" }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("里你指的是哪一个", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals("香蕉", synchronized(server.lock) { user.tasks.values.last().userText })
        // The question handed the asking task to the clarification job; once the continuation has ended, the
        // system runs that job and the continuation's reply comes into the thread while the app stays in front.
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        compose.waitUntil(15_000) { pump(); scheduler.allPendingJobs.any { it.id == 422 } }
        compose.waitUntil(15_000) { synchronized(server.lock) { System.currentTimeMillis() > user.tasks.values.last().endsAt } }
        Robolectric.buildService(TaskClarificationJob::class.java).create().get().onStartJob(jobParams(422))
        compose.waitUntil(15_000) { pump(); compose.onAllNodesWithText("收到你的回答:香蕉", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
