/*
 * Seeds one queued song mus_1, then plays, shares and favourites it from the 创作音乐 page. The
 * started MusicPlaybackService's url must sit under /api/music/play/ and fetch with status 200
 * from a bare OkHttp client. Sharing must launch a chooser around ACTION_SEND whose stream uri has
 * the .files authority. The song must also be saved as the only file under
 * cacheDir/downloads/music-shares.
 */
package vip.goldclaw.clawdesk.jobs

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.goldclaw.clawdesk.music.MusicPlaybackService
import vip.goldclaw.clawdesk.stubserver.StubServer

/** A finished song plays from a playback ticket (no auth header needed), shares as a file through the chooser and is kept as a favourite. */
@RunWith(RobolectricTestRunner::class)
class PlayShareMusicJobTest : JobTest() {
    private lateinit var song: JSONObject

    override fun seed() {
        song = JSONObject().put("id", "mus_1").put("title", "海边的夏天").put("kind", "song").put("caption", "")
            .put("lyrics", "浪花").put("created_at", StubServer.now()).put("created_ms", 0L).put("favorite", false).put("status", "queued")
        // The field keeps the very JSONObject put into the server map, so the favourite wait reads
        // whatever the server writes into it.
        synchronized(server.lock) { user.extra["music"] = linkedMapOf("mus_1" to song) }
    }

    @Test fun songPlaysAndShares() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("添加附件").performClick()
        compose.onNodeWithText("创作音乐").performClick()
        waitForText("海边的夏天")
        waitForText("已完成")
        val app = shadowOf(context as Application)

        compose.onNodeWithText("播放").performScrollTo().performClick()
        // peek leaves the service on the queue, so nextStartedService below takes that same one to
        // read its url.
        compose.waitUntil(15_000) { pump(); app.peekNextStartedService()?.component?.className == MusicPlaybackService::class.java.name }
        val url = app.nextStartedService.getStringExtra("url")!!
        check(url.startsWith(server.baseUrl + "/api/music/play/")) { url }
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }

        compose.onNodeWithContentDescription("分享到其他应用").performScrollTo().performClick()
        compose.waitUntil(15_000) { pump(); app.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(context.packageName + ".files", uri.authority)
        // single() demands exactly one file under that folder, so a missing or extra download
        // fails the test.
        val shared = java.io.File(context.cacheDir, "downloads/music-shares").walk().single { it.isFile }
        assertEquals("海边的夏天.mp3", shared.name)
        // The name ends in .mp3, yet the first four bytes must read RIFF, taken straight from the
        // downloaded audio.
        assertEquals("RIFF", String(shared.readBytes(), 0, 4))   // the stand-in's audio, downloaded for the share

        compose.onNodeWithContentDescription("更多").performScrollTo().performClick()
        compose.onNodeWithText("收藏").performClick()
        compose.waitUntil(15_000) { pump(); synchronized(server.lock) { song.optBoolean("favorite") } }
    }
}
