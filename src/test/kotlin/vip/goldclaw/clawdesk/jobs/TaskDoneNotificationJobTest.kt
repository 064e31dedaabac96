package vip.goldclaw.clawdesk.jobs

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import kotlinx.coroutines.Job
import org.junit.Test
import vip.goldclaw.clawdesk.task.TaskActivityService
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A turn that ends while the app is in the background posts the task_done notification for it. */
@RunWith(RobolectricTestRunner::class)
class TaskDoneNotificationJobTest : JobTest() {
    override fun seed() {
        server.turnMillis = 4000
        // The monitor lives in a static of the service: one left suspended by an earlier test in this JVM would never poll again.
        TaskActivityService::class.java.getDeclaredField("monitor").apply { isAccessible = true }.let { (it.get(null) as? Job)?.cancel(); it.set(null, null) }
    }

    @Test fun finishedTaskNotifiesInBackground() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("整理本周日程")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitUntil(15_000) { pump(); synchronized(server.lock) { user.tasks.isNotEmpty() } }
        compose.waitForIdle()
        val task = synchronized(server.lock) { user.tasks.values.single() }
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)   // the user leaves the app

        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        var done: Notification? = null
        for (i in 0 until 80) {
            done = nm.getNotification("task:${task.id}", 421)
            if (done != null) break
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        checkNotNull(done) { "no task_done notification" }
        assertEquals("task_done", done.channelId)
        assertEquals("任务已完成，点击查看结果。", done.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(task.conversationId, done.extras.getString("open_conversation"))
    }
}
