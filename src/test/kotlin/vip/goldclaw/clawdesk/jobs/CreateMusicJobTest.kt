/*
 * Walks through the music sheet from the "+" menu: description, consent checkbox and submit. It
 * then checks the task on the server and cancels it. The seeded task length keeps the task running
 * long enough to cancel it.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "+" → 创作音乐, describe a song, accept the music consent and submit: the stand-in holds the task; 取消 cancels it while it runs. */
@RunWith(RobolectricTestRunner::class)
class CreateMusicJobTest : JobTest() {
    /**
     * 600_000 ms is ten minutes, far longer than the test runs.
     */
    override fun seed() { server.musicMillis = 600_000L }   // the task stays running until cancelled

    @Suppress("UNCHECKED_CAST")
    private fun tasks() = synchronized(server.lock) { (user.extra["music"] as? Map<String, JSONObject>)?.values?.toList().orEmpty() }

    @Test fun describedSongIsSubmitted() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("添加附件").performClick()
        compose.onNodeWithText("创作音乐").performClick()
        waitForText("把灵感写成一首歌")
        waitForText("我已阅读并同意音乐处理说明")
        compose.onNode(hasSetTextAction() and hasText("歌词或描述")).performTextInput("海边的夏天,轻快")
        // The checkbox is found by its semantic role rather than by its label text.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performScrollTo().performClick()
        compose.onNodeWithText("生成").performScrollTo().performClick()

        compose.waitUntil(15_000) { pump(); tasks().isNotEmpty() }
        val t = tasks().single()
        assertEquals("song", t.getString("kind"))
        assertEquals("海边的夏天,轻快", t.getString("caption"))
        // The submission also records the music consent on the server.
        assertEquals("ok", synchronized(server.lock) { if (user.extra["music_consent"] != null) "ok" else "none" })
        waitForText("我的音乐")

        // Cancels while the task is still running; both the server status and the label shown must
        // change.
        compose.onNodeWithText("取消").performScrollTo().performClick()
        compose.waitUntil(15_000) { pump(); tasks().single().optString("status") == "cancelled" }
        waitForText("已取消")
    }
}
