/*
 * Tests background task tracking. TaskPollingPolicy sets poll delays by task age and pauses a task
 * that stays unreachable. TaskCompletionTracker turns status reports into at most one outcome per
 * task and survives an encode and decode round trip. Clearing finished-task notices spares the
 * live recording's notice. All times are passed in as milliseconds, so no clock is involved.
 */
package vip.goldclaw.clawdesk.task

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.recording.LiveRecordingService
import vip.goldclaw.clawdesk.task.TaskCompletionTracker.Outcome

/** Background task tracking: polling backoff, one outcome per task, who may open a notice. */
@RunWith(RobolectricTestRunner::class)
class TaskTrackingRulesTest {

    @Test fun pollingSlowsWithAgeAndATaskOfflineFor45MinutesIsPaused() {
        // Delays grow with age since startedAt: 5 s at 30 seconds in, 15 s at 5 minutes, 30 s at
        // 15 minutes.
        val policy = TaskPollingPolicy(startedAt = 1_000L)
        assertEquals(5_000L, policy.delayMs(1_000L + 30_000L))
        assertEquals(15_000L, policy.delayMs(1_000L + 5 * 60_000L))
        assertEquals(30_000L, policy.delayMs(1_000L + 15 * 60_000L))

        // The offline clock starts at the first failure (time 0), so the pause begins at exactly
        // 45 minutes, not 45 minutes after the failure at 40.
        policy.failure("t1", 0L)
        policy.failure("t1", 40 * 60_000L)   // a later failure does not restart the clock
        assertFalse(policy.paused("t1", 45 * 60_000L - 1))
        assertTrue(policy.paused("t1", 45 * 60_000L))
        // Failures are kept per task id, and t2 never failed.
        assertFalse(policy.paused("t2", 45 * 60_000L))
        // Reaching the task clears its failure record, so it is not paused even 90 minutes later.
        policy.reachable("t1")
        assertFalse(policy.paused("t1", 90 * 60_000L))
    }

    private fun pending(id: String, session: String = "s1") =
        TaskCompletionTracker.Pending(session, id, "c1", "钳多多", 0L)

    @Test fun eachTaskSettlesOnceFromItsOwnSessionAndSurvivesARestart() {
        val tracker = TaskCompletionTracker()
        tracker.track(pending("ok"))
        tracker.track(pending("stop"))
        tracker.track(pending("ask"))
        tracker.track(pending("other"))
        // A running status yields no outcome and the task stays pending.
        assertNull(tracker.settle("ok", "s1", "running", null))
        assertEquals(Outcome.Success, tracker.settle("ok", "s1", "succeeded", null))
        assertNull(tracker.settle("ok", "s1", "succeeded", null))
        tracker.track(pending("ok"))   // settled ids are not tracked again
        assertFalse("ok" in tracker.pending)
        // A failure with code TASK_STOPPED settles as Silent instead of Failure.
        assertEquals(Outcome.Silent, tracker.settle("stop", "s1", "failed", "TASK_STOPPED"))
        // A question is announced once per question id, and the task stays tracked.
        assertEquals(Outcome.NeedsAnswer, tracker.settle("ask", "s1", "succeeded", null, "waiting_user", "q1"))
        assertNull(tracker.settle("ask", "s1", "succeeded", null, "waiting_user", "q1"))
        assertEquals(Outcome.NeedsAnswer, tracker.settle("ask", "s1", "succeeded", null, "waiting_user", "q2"))
        // Another session never settles it, and drops it.
        assertNull(tracker.settle("other", "s2", "failed", null))
        assertFalse("other" in tracker.pending)

        val restored = TaskCompletionTracker(tracker.encode())
        assertEquals(setOf("ask"), restored.pending.keys)
        assertEquals("q2", restored.pending["ask"]!!.notifiedQuestionId)
        // stop was settled before encoding, so after the restore it yields nothing.
        assertNull(restored.settle("stop", "s1", "failed", null))
        assertEquals(Outcome.Failure, restored.settle("ask", "s1", "failed", null))
        // A truncated encoding decodes to an empty tracker instead of throwing.
        assertTrue(TaskCompletionTracker(tracker.encode().dropLast(3)).pending.isEmpty())
    }

    @Test fun aNoticeOpensOnlyUnderTheSessionThatPostedIt() {
        // canOpen needs both keys present, equal and not blank.
        assertTrue(TaskCompletionTracker.canOpen("https://h|a", "https://h|a"))
        assertFalse(TaskCompletionTracker.canOpen("https://h|a", "https://h|b"))
        assertFalse(TaskCompletionTracker.canOpen("https://h|a", null))
        assertFalse(TaskCompletionTracker.canOpen(null, null))
        assertFalse(TaskCompletionTracker.canOpen(" ", " "))
        assertTrue(TaskCompletionTracker.shouldNotify(false, "c1", "c1"))
        // A true first argument suppresses the notice even when both ids match.
        assertFalse(TaskCompletionTracker.shouldNotify(true, "c1", "c1"))
    }

    @Test fun clearingTaskDoneNoticesLeavesTheLiveRecordingNotice() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Prefs.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recording = Robolectric.buildService(LiveRecordingService::class.java).create()
        LiveRecordingService.update(LiveRecordingService.Snapshot("录音转写中", "已暂停", true, 1_000, 0L))
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val done = Notification.Builder(app, "task_done").setSmallIcon(android.R.drawable.ic_media_play).build()
        // A finished-task notice on channel task_done, tagged task:t1, sits beside the recording
        // service's notice.
        nm.notify("task:t1", 421, done)
        assertEquals(2, nm.activeNotifications.size)

        TaskActivityService.bind(app)
        TaskActivityService.clearDone()

        val left = nm.activeNotifications.toList()
        // Only the task_done notice is cancelled; the notice of the still-running recording
        // service stays.
        assertEquals(listOf("live_recording"), left.map { it.notification.channelId })
        recording.destroy()
    }
}
