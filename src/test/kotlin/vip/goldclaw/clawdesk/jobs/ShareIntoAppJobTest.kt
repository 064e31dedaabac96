/*
 * Delivers an ACTION_SEND to the running activity as a new intent, carrying text and a content Uri
 * whose bytes Robolectric's resolver serves. It then taps 交办 and checks on the server that the
 * share conversation's first user message holds the text and the uploaded file as its first
 * attachment. The launch intent is restored at the end.
 */
package vip.goldclaw.clawdesk.jobs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An ACTION_SEND with text and a file reaches MainActivity; 交办 uploads the file into the share conversation. */
@RunWith(RobolectricTestRunner::class)
class ShareIntoAppJobTest : JobTest() {
    @Test fun sharedFileIsHandedToTheAgent() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val uri = Uri.parse("content://other.app/shared/7")
        // Without this registration the content resolver has no stream to open for the Uri.
        shadowOf(context.contentResolver).registerInputStream(uri, "季度报表".toByteArray().inputStream())
        val share = Intent(Intent.ACTION_SEND).setType("*/*")
            .putExtra(Intent.EXTRA_TEXT, "帮我看看这份报表").putExtra(Intent.EXTRA_STREAM, uri)
        val launched = compose.activity.intent   // onNewIntent sets the activity's intent; the scenario finds its activity by the first
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, share) }

        waitForText("📎 分享文件")
        waitForText("帮我看看这份报表")
        compose.onNodeWithText("交办").performClick()

        // A server task shows the hand-off arrived; the checks below read server state under its
        // lock.
        compose.waitUntil(15_000) { pump(); synchronized(server.lock) { user.tasks.isNotEmpty() } }
        synchronized(server.lock) {
            // single fails if there is no share conversation or more than one; first takes the
            // earliest user message in it.
            val conv = user.conversations.values.single { it.optString("collection") == "share" }
            val row = user.messages[conv.getString("id")]!!.first { it.optString("role") == "user" }
            val file = user.files.values.single()
            assertEquals("季度报表", String(file.bytes))
            assertEquals(file.id, row.getJSONArray("attachments").getJSONObject(0).getString("id"))
            check(row.getString("content").contains("帮我看看这份报表"))
        }
        // Restores the saved launch intent, which the new intent replaced.
        compose.runOnUiThread { compose.activity.intent = launched }
    }
}
