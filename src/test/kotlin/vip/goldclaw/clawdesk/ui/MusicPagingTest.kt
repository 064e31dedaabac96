/*
 * Checks musicScreenLoad, which fetches the device list and then one page of tasks by offset.
 * Offset 0 replaces the list and asks for as many tasks as are shown, at least 30. A later offset
 * appends a 30-item page, and a null next_offset clears the stored next offset. If the device
 * request fails, the call throws before any tasks are asked for.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs

/** The music list pages by offset: page 0 replaces (keeping the shown length, 30..300), later pages append, next_offset null ends paging. */
@RunWith(RobolectricTestRunner::class)
class MusicPagingTest {
    private val server = MockWebServer()

    @Before fun setUp() {
        server.start()
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        Prefs.token = null
        Prefs.baseUrl = server.url("/").toString()
        Prefs.token = "t1"
    }

    @After fun tearDown() {
        Prefs.token = null
        server.shutdown()
    }

    /**
     * Wraps data in the success envelope the client expects.
     */
    private fun ok(data: JSONObject) = MockResponse().setBody(JSONObject().put("success", true).put("data", data).toString())
    /**
     * Builds a page of count tasks with ids from m<from> upward. A null next is sent as JSON null,
     * so next_offset is present but empty.
     */
    private fun page(from: Int, count: Int, next: Int?) = ok(
        JSONObject().put("tasks", JSONArray((from until from + count).map { JSONObject().put("id", "m$it") }))
            .put("next_offset", next ?: JSONObject.NULL),
    )
    private fun devices() = ok(JSONObject().put("devices", JSONArray().put(JSONObject().put("id", "d1"))))

    @Test fun pagesAppendAndAReloadKeepsTheShownLength() = runBlocking {
        val devices = mutableStateOf<List<JSONObject>>(emptyList())
        val tasks = mutableStateOf<List<JSONObject>>(emptyList())
        val next = mutableStateOf<Int?>(null)

        // Replies are served in call order: the devices reply first, then the tasks page.
        server.enqueue(devices()); server.enqueue(page(0, 30, 30))
        // First load with nothing shown, so the limit is 30. The 30 tasks replace the empty list,
        // and next_offset 30 is stored.
        musicScreenLoad(devices, tasks, next, 0)
        assertEquals("/api/music/devices", server.takeRequest().path)
        assertEquals("/api/music/tasks?offset=0&limit=30", server.takeRequest().path)
        assertEquals(1, devices.value.size)
        assertEquals(30, next.value)

        server.enqueue(devices()); server.enqueue(page(30, 15, null))
        // Offset 30 appends: 30 + 15 = 45 tasks ending at m44, and the null next_offset ends
        // paging.
        musicScreenLoad(devices, tasks, next, 30)
        // Drops the devices request, which every load makes.
        server.takeRequest()
        assertEquals("/api/music/tasks?offset=30&limit=30", server.takeRequest().path)
        assertEquals(45, tasks.value.size)
        assertEquals("m44", tasks.value.last().getString("id"))
        assertNull(next.value)

        // a reload from the top asks for as many as are shown and replaces the list
        server.enqueue(devices()); server.enqueue(page(100, 45, 45))
        // A reload from 0 with 45 shown asks for limit 45. The page starts at m100, so its first
        // item proves the list was replaced, not appended to.
        musicScreenLoad(devices, tasks, next, 0)
        server.takeRequest()
        assertEquals("/api/music/tasks?offset=0&limit=45", server.takeRequest().path)
        assertEquals("m100", tasks.value.first().getString("id"))
        assertEquals(45, tasks.value.size)

        // when the device list fails, the tasks are not asked for and stay as they were
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"success":false,"error":{"code":"X","message":"x"}}"""))
        // The 500 from the devices call makes the whole call fail; runCatching keeps the test
        // running.
        assertTrue(runCatching { musicScreenLoad(devices, tasks, next, 0) }.isFailure)
        assertEquals("m100", tasks.value.first().getString("id"))
        // Seven requests: two for each of the three successful loads plus the failed devices call,
        // so no tasks request followed the failure.
        assertEquals(7, server.requestCount)
    }
}
