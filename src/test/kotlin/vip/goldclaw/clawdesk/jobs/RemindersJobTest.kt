/*
 * Seeds one finished turn asking for a daily water reminder, then opens 提醒 from the drawer and
 * expects the reminder with its daily schedule.
 */
package vip.goldclaw.clawdesk.jobs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.stubserver.newConversation
import vip.goldclaw.clawdesk.stubserver.runTurn

/** 提醒 shows the reminders the agent set up from the chat, with their schedule. */
@RunWith(RobolectricTestRunner::class)
class RemindersJobTest : JobTest() {
    override fun seed() {
        synchronized(server.lock) {
            val c = server.newConversation(user, "")
            // The turn runs under the server lock with no attachments and a start time one minute
            // in the past, so the reminder exists before the app first loads.
            server.runTurn(user, c.getString("id"), "每天提醒我喝水", emptyList(), System.currentTimeMillis() - 60_000)
        }
    }

    @Test fun showsADailyReminder() {
        openFromDrawer("提醒")
        waitForText("每天提醒我喝水")
        waitForText("每天 09:00", substring = true)
    }
}
