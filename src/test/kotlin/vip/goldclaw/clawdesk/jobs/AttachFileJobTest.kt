/*
 * Tests attachments through the system file picker. pick opens the "+" menu, captures the
 * GET_CONTENT request and answers it with a content URI that has bytes registered. An empty file
 * must be refused with no upload and then removed. A file with content must be uploaded with its
 * exact bytes, and the next turn sent must carry that file's id.
 */
package vip.goldclaw.clawdesk.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An empty file picked through "+" → 文件 is refused and removed; a file picked then is uploaded and the next turn carries its file id. */
@RunWith(RobolectricTestRunner::class)
class AttachFileJobTest : JobTest() {
    private fun pick(uri: Uri, bytes: ByteArray) {
        // The shadow resolver serves these bytes for this URI, so each pick uses its own URI.
        shadowOf(context.contentResolver).registerInputStream(uri, bytes.inputStream())
        compose.onNodeWithContentDescription("添加附件").performClick()
        compose.onNodeWithText("文件").performClick()
        // Lets the click launch the picker, so that nextStartedActivityForResult can be read.
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Delivers RESULT_OK and the picked URI through the activity's result registry on the UI
        // thread, as the system would after the user chose a file.
        compose.runOnUiThread { compose.activity.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test fun pickedFileIsUploadedAndSentWithTheTurn() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        pick(Uri.parse("content://picker.test/docs/0"), ByteArray(0))
        compose.waitUntil(15_000) { pump(); compose.onAllNodesWithText("这个文件是空的").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("移除附件").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("这个文件是空的").fetchSemanticsNodes().isEmpty() }
        // Nothing was uploaded for the empty file.
        check(synchronized(server.lock) { user.files.isEmpty() })

        pick(Uri.parse("content://picker.test/docs/1"), "会议纪要:周五交付".toByteArray())
        compose.waitUntil(15_000) { pump(); synchronized(server.lock) { user.files.isNotEmpty() } }
        val uploaded = synchronized(server.lock) { user.files.values.single() }
        assertEquals("会议纪要:周五交付", String(uploaded.bytes))

        compose.onAllNodes(hasSetTextAction())[0].performTextInput("看看这个")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitUntil(15_000) { pump(); synchronized(server.lock) { user.tasks.isNotEmpty() } }
        // Takes the first user-role message across all conversations and checks that it carries
        // both the typed text and the uploaded file's id.
        val row = synchronized(server.lock) { user.messages.values.flatten().first { it.optString("role") == "user" } }
        assertEquals("看看这个", row.getString("content"))
        assertEquals(uploaded.id, row.getJSONArray("attachments").getJSONObject(0).getString("id"))
    }
}
