package vip.goldclaw.clawdesk

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.stubserver.StubServer
import vip.goldclaw.clawdesk.ui.OsmTileCache
import vip.goldclaw.clawdesk.update.AppUpdater
import vip.goldclaw.clawdesk.stubserver.User

/** The app starts on the real MainActivity against the stand-in: login by SMS code, consent, one chat turn. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val phone = "13800138000"
    private lateinit var server: StubServer

    private val standIn = object : ExternalResource() {
        override fun before() {
            server = StubServer().start()
            synchronized(server.lock) { server.usersByPhone[phone] = User(server.nid("u"), phone) }
            Prefs.init(ApplicationProvider.getApplicationContext<Context>())
            Prefs.token = null
            Prefs.refreshToken = null
            Prefs.baseUrl = server.baseUrl
            // No run calls a host named in the code: map tiles stay offline, the update check asks the stand-in.
            OsmTileCache.offline = true
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("clawdesk-updates", Context.MODE_PRIVATE)
                .edit().putString(AppUpdater.METADATA_URL_KEY, server.baseUrl + "/downloads/android/latest.json").commit()
        }
        override fun after() = server.shutdown()
    }
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun waitForText(text: String, substring: Boolean = false, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun logsInAcceptsConsentAndGetsAReply() {
        // 1. the login page
        waitForText("获取验证码")

        // 2. a code for the phone, read from the stand-in, logs in
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(15_000) { server.lastCode(phone) != null && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        waitForText("登录")
        val code = server.lastCode(phone)
        assertNotNull(code)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(code!!)
        compose.waitForIdle()
        if (compose.onAllNodesWithText("同意并继续").fetchSemanticsNodes().isEmpty() &&
            compose.onAllNodesWithText("登录").fetchSemanticsNodes().isNotEmpty()
        ) runCatching { compose.onNodeWithText("登录").performClick() }

        // 3. the consent gate
        waitForText("同意并继续")
        compose.onNodeWithText("同意并继续").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("同意并继续").fetchSemanticsNodes().isEmpty() }
        // The button turns into a spinner while the grant is under way: wait for the stand-in to hold it.
        compose.waitUntil(15_000) { synchronized(server.lock) { server.user(phone)!!.aiConsentVersion != null } }

        // 4. a message goes out and the stand-in's reply appears in the thread
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("今天天气")
        compose.onNodeWithContentDescription("发送").performClick()
        waitForText("收到:今天天气", substring = true, ms = 30_000)
        val u = server.user(phone)!!
        assertEquals(1, synchronized(server.lock) { u.conversations.size })
    }
}
