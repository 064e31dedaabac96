package vip.goldclaw.clawdesk.jobs

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import vip.goldclaw.clawdesk.AiConsent
import vip.goldclaw.clawdesk.MainActivity
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.stubserver.StubServer
import vip.goldclaw.clawdesk.stubserver.User
import vip.goldclaw.clawdesk.ui.OsmTileCache
import vip.goldclaw.clawdesk.update.AppUpdater
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Base of the job tests: the stand-in server with an account that is signed in on this device and has
 * accepted the AI consent, then the real MainActivity against it (subclasses add @RunWith(RobolectricTestRunner)).
 * [effectContext] goes to the compose rule: with its default (unconfined) test dispatcher a coroutine of a
 * screen's rememberCoroutineScope resumes on the IO thread after withContext(IO), and such state writes were
 * seen to be missed by the recomposer (the register page stayed on its phone step). A StandardTestDispatcher
 * resumes them on the test's UI thread, as the main thread does in the app; the login pages' tests pass one.
 */
abstract class JobTest(effectContext: CoroutineContext = EmptyCoroutineContext) {
    val server = StubServer()
    val phone = "13800138001"
    lateinit var user: User
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Runs before MainActivity starts, after the account exists: seed server state here. */
    open fun seed() {}

    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule<MainActivity>(effectContext)

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server.start()
            Prefs.init(context)
            Prefs.baseUrl = server.baseUrl
            OsmTileCache.offline = true
            context.getSharedPreferences("clawdesk-updates", Context.MODE_PRIVATE).edit()
                .putString(AppUpdater.METADATA_URL_KEY, server.baseUrl + "/downloads/android/latest.json").commit()
            synchronized(server.lock) {
                user = User(server.nid("u"), phone).also { server.usersByPhone[phone] = it }
                user.aiConsentVersion = AiConsent.version
                val tokens = server.issueTokens(user)
                Prefs.token = tokens.getString("access_token")
                Prefs.refreshToken = tokens.getString("refresh_token")
                Prefs.account = phone
            }
            seed()
        }
        override fun after() = server.shutdown()
    }).around(compose)

    fun waitForText(text: String, substring: Boolean = false, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
