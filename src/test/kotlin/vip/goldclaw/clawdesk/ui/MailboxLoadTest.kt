/*
 * Checks reload with MailboxNav. Each call builds the messages query from the current folder and
 * search text, and a load overtaken by a newer call must not write its result. A generation
 * counter is passed to every call, and the first reply is delayed so the second call finishes
 * first. Prefs points at the server with a token set, and MailboxNav is reset around each test.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.net.Api
import java.util.concurrent.TimeUnit

/** Mailbox lists: each load asks for the current folder and search, and a load overtaken by a newer one is dropped. */
@RunWith(RobolectricTestRunner::class)
class MailboxLoadTest {
    private val server = MockWebServer()

    @Before fun setUp() {
        server.start()
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        Prefs.token = null
        Prefs.baseUrl = server.url("/").toString()
        Prefs.token = "t1"
        // MailboxNav is shared object state, so resetting it keeps folder and query from carrying
        // over between tests.
        MailboxNav.reset()
    }

    @After fun tearDown() {
        MailboxNav.reset()
        Prefs.token = null
        server.shutdown()
    }

    /**
     * Builds a success body whose items have uids counting up from 1 and the given subjects, with
     * an empty date.
     */
    private fun mails(vararg subjects: String) = MockResponse().setBody(
        JSONObject().put("success", true).put("data", JSONObject().put("items", JSONArray(subjects.mapIndexed { i, s ->
            JSONObject().put("uid", i + 1).put("from", "a@x").put("to", "b@x").put("subject", s).put("date", "").put("seen", true)
        }))).toString(),
    )

    @Test fun anOvertakenLoadIsDroppedAndTheNewFolderAndQueryAreAsked() = runBlocking {
        val list = mutableStateOf<List<Api.MailItem>>(emptyList())
        val gen = mutableIntStateOf(0)
        val error = mutableStateOf<String?>("old error")
        // Holds the first reply for 400 ms, so the second reload, though started later, gets its
        // answer first.
        server.enqueue(mails("stale inbox").setBodyDelay(400, TimeUnit.MILLISECONDS))
        server.enqueue(mails("sent one"))
        // The first reload runs on another thread. takeRequest blocks until its request arrives,
        // so the folder is changed only after that request has gone out with folder inbox.
        val first = async(Dispatchers.Default) { reload(MailboxNav, gen, error, list) }
        assertEquals("/api/mailbox/messages?limit=50&folder=inbox", server.takeRequest().path)
        MailboxNav.folder = "sent"
        MailboxNav.query = " 报价 "
        // Runs to the end while the first call still waits. After first.await the list must hold
        // only the sent reply and the old error must be cleared, so the stale inbox result is not
        // applied.
        reload(MailboxNav, gen, error, list)
        first.await()
        assertEquals(listOf("sent one"), list.value.map { it.subject })
        assertNull(error.value)
        // the search term is trimmed and encoded
        assertEquals("/api/mailbox/messages?limit=50&folder=sent&q=%E6%8A%A5%E4%BB%B7", server.takeRequest().path)
    }
}
