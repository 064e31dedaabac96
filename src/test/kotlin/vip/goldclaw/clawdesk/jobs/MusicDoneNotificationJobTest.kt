/*
 * Checks the music completion job. Once MainActivity has a pending job with id 419, the test puts
 * song mus_9 with status queued on the server. It then starts MusicCompletionJob by hand with
 * parameters for that id. A notification keyed by "mus_9".hashCode() must follow on channel
 * music-created, titled 音乐已完成 and with the song title as text. Its content intent is then
 * delivered through onNewIntent, and the music page must open.
 */
package vip.goldclaw.clawdesk.jobs

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.music.MusicCompletionJob
import vip.goldclaw.clawdesk.stubserver.StubServer

/** The music job MainActivity schedules finds a song finished since login and posts "音乐已完成"; tapping opens Music. */
@RunWith(RobolectricTestRunner::class)
class MusicDoneNotificationJobTest : JobTest() {
    @Test fun finishedSongIsNotified() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val scheduler = context.getSystemService(android.app.job.JobScheduler::class.java)!!
        // pump runs main-looper tasks so that MainActivity's scheduling can happen while the wait
        // polls.
        compose.waitUntil(15_000) { pump(); scheduler.allPendingJobs.any { it.id == 419 } }   // MainActivity scheduled it
        Thread.sleep(5)
        val song = JSONObject().put("id", "mus_9").put("title", "晚风").put("kind", "instrumental").put("caption", "晚风")
            .put("created_at", StubServer.now()).put("created_ms", 0L).put("status", "queued")
        synchronized(server.lock) { user.extra["music"] = linkedMapOf("mus_9" to song) }

        // The system runs the scheduled job: start it with blank parameters.
        val ctor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        // Built by reflection from the widest constructor: every int is 419, booleans are false,
        // longs are 0 and everything else is null, the same way jobParams builds them.
        val params = ctor.newInstance(*ctor.parameterTypes.map { t ->
            when (t) { Int::class.javaPrimitiveType -> 419; Boolean::class.javaPrimitiveType -> false; Long::class.javaPrimitiveType -> 0L; else -> null }
        }.toTypedArray()) as JobParameters
        // onStartJob is called directly on a service built by Robolectric, in place of the system
        // starting the due job.
        Robolectric.buildService(MusicCompletionJob::class.java).create().get().onStartJob(params)

        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        compose.waitUntil(15_000) { pump(); nm.getNotification("mus_9".hashCode()) != null }
        val n = nm.getNotification("mus_9".hashCode())
        assertEquals("music-created", n.channelId)
        assertEquals("音乐已完成", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("晚风", n.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(n.contentIntent).savedIntent
        val launched = compose.activity.intent   // onNewIntent sets the activity's intent; the scenario finds its activity by the first
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, open) }
        waitForText("把灵感写成一首歌")
        // Puts back the launch intent saved above, for the reason given there.
        compose.runOnUiThread { compose.activity.intent = launched }
    }
}
