/*
 * Checks PlanState.load against a dispatcher-driven MockWebServer, the generation guard in
 * loadUsage, and isFresh for pending orders. The dispatcher answers by path and reads the status
 * and down fields, so a test can change the server between loads. PlanState joins the current
 * subscription, the wallet and the plan catalog; only status active counts. A failed first load
 * sets failed, while a later failure keeps the last snapshot. loadUsage drops a page for an older
 * range, and isFresh keeps orders under a day old or with an unparseable time.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs
import java.time.Instant
import java.util.concurrent.TimeUnit
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vip.goldclaw.clawdesk.net.Api

/** Plan rules: what counts as subscribed, how a failed refresh is shown, which orders can still be paid. */
@RunWith(RobolectricTestRunner::class)
class PlanPurchaseRulesTest {
    private val server = MockWebServer()
    /**
     * Read by the dispatcher on each request; null makes the subscription field null.
     */
    private var status: String? = "active"
    /**
     * While true, the dispatcher answers every path with 502.
     */
    private var down = false

    @Before fun setUp() {
        // A dispatcher, rather than queued replies, serves the same answers any number of times
        // and in any order across repeated loads.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (down) return MockResponse().setResponseCode(502).setBody("bad gateway")
                // Matches on the path without its query string.
                val data = when (request.path?.substringBefore('?')) {
                    "/api/subscriptions/current" -> status?.let {
                        """{"subscription":{"plan_id":"pro","plan_name":"专业版","status":"$it","ends_at":"2027-01-01T00:00:00Z"}}"""
                    } ?: """{"subscription":null}"""
                    "/api/wallet" -> """{"wallet":{"available_credits":"12.5"}}"""
                    "/api/plans" -> """{"plans":[{"id":"free","name":"免费","price_amount":0,"features":[]},""" +
                        """{"id":"pro","name":"专业版","price_amount":99,"features":["a"],"max_concurrency":3}],"topup_packages":[]}"""
                    "/api/wallet/usage-requests" -> {
                        // The usage reply repeats the requested range in its item text and cursor,
                        // so the assertions can tell which range's page was applied.
                        val range = request.requestUrl!!.queryParameter("range")
                        val body = """{"success":true,"data":{"items":[{"id":"$range-1","created_at":"2026-12-16T10:00:00Z",""" +
                            """"request_text":"$range"}],"next_before":"c-$range","summary":{"requests":1,"total_tokens":"42"}}}"""
                        // the "today" page answers late, after a newer request for another range
                        return MockResponse().setBody(body)
                            .apply { if (range == "today") setBodyDelay(600, TimeUnit.MILLISECONDS) }
                    }
                    else -> return MockResponse().setResponseCode(404).setBody("{}")
                }
                // Every matched path except usage is wrapped in this success envelope.
                return MockResponse().setBody("""{"success":true,"data":$data}""")
            }
        }
        server.start()
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        Prefs.token = null
        Prefs.refreshToken = null
        Prefs.baseUrl = server.url("/").toString()
    }

    @After fun tearDown() = server.shutdown()

    @Test fun onlyStatusActiveCountsAndAFailedRefreshKeepsTheLastSnapshot() = runBlocking {
        val st = PlanState()
        down = true
        // With no earlier snapshot, a failure sets failed and leaves plan null.
        st.load()                                   // first load fails: no spinner forever
        assertTrue(st.failed)
        assertNull(st.plan)

        down = false
        st.load()
        assertFalse(st.failed)
        assertTrue(st.active)
        // Credits come from the wallet's string value 12.5, read as a number.
        assertEquals(12.5, st.plan!!.credits, 0.0)
        // info is the catalog entry whose id matches the subscription's plan_id, pro, which has
        // max_concurrency 3.
        assertEquals(3, st.info?.maxConcurrency)    // catalog entry of the current plan

        down = true
        st.load()                                   // a later failure keeps what was shown
        assertFalse(st.failed)
        assertTrue(st.active)

        down = false
        // Every status other than active, trialing included, and a missing subscription must count
        // as not active.
        for (s in listOf("expired", "canceled", "trialing", null)) {
            status = s
            st.load()
            assertFalse("status $s", st.active)
        }
    }

    @Test fun switchingTheUsageRangeShowsOnlyTheLatestRangesPage() = runBlocking {
        val generation = mutableIntStateOf(0)
        val loading = mutableStateOf(false)
        val error = mutableStateOf("")
        val items = mutableStateListOf<Api.UsageItem>()
        val summary = mutableStateOf(Api.UsageSummary(0, 0, 0, 0))
        val nextBefore = mutableStateOf("")
        val today = mutableStateOf("today")
        val week = mutableStateOf("7d")
        // The today load starts first, and its reply is held 600 ms.
        launch { loadUsage(generation, loading, error, today, items, summary, nextBefore) }
        // Gives the first request time to reach the server before the second range is asked for.
        delay(100)
        // The 7d load raises the generation, and its prompt reply fills the state; join waits for
        // it.
        launch { loadUsage(generation, loading, error, week, items, summary, nextBefore) }.join()
        delay(900)                                  // the late "today" page has arrived by now
        // Only the 7d item is present, so the late today page was neither applied nor appended.
        assertEquals(listOf("7d"), items.map { it.requestText })
        assertEquals("c-7d", nextBefore.value)
        // total_tokens arrives as the string 42 and is read as a Long.
        assertEquals(42L, summary.value.totalTokens)
        assertEquals("", error.value)
    }

    @Test fun pendingOrdersCanBePaidOnlyWithinADay() {
        // A fixed now makes the one-day window exact: a time 12 hours earlier is fresh, while one
        // exactly 24 hours earlier is not.
        val now = Instant.parse("2026-12-16T12:00:00Z").toEpochMilli()
        assertTrue(isFresh("2026-12-16T00:00:01Z", now))
        assertFalse(isFresh("2026-12-15T12:00:00Z", now))
        assertTrue(isFresh("unparseable", now))     // kept rather than hidden
    }
}
