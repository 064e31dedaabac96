package vip.goldclaw.clawdesk.start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vip.goldclaw.clawdesk.MainActivity
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.stubserver.StubServer
import vip.goldclaw.clawdesk.ui.OsmTileCache
import vip.goldclaw.clawdesk.update.AppUpdater
import java.io.File

/**
 * The start (README): the stand-in server on a loopback port and MainActivity in Robolectric against it.
 * Writes the first screen as target/start/screen.png and its visible text as target/start/screen.txt.
 * Run with `mvn -B test -Dtest=StartApp` (port: -Dclawdesk.port=N, else a free one). Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val server = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server.start(System.getProperty("clawdesk.port")?.toIntOrNull() ?: 0)
            Prefs.init(ApplicationProvider.getApplicationContext())
            Prefs.baseUrl = server.baseUrl
            // No run calls a host named in the code: map tiles stay offline, the update check asks the stand-in.
            OsmTileCache.offline = true
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("clawdesk-updates", Context.MODE_PRIVATE)
                .edit().putString(AppUpdater.METADATA_URL_KEY, server.baseUrl + "/downloads/android/latest.json").commit()
            println("stand-in server: ${server.baseUrl}")
        }
        override fun after() = server.shutdown()
    }).around(compose)

    @Test fun start() {
        compose.waitForIdle()
        Thread.sleep(1500)
        compose.waitForIdle()
        val out = File(System.getProperty("clawdesk.start.out") ?: "target/start").apply { mkdirs() }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File(out, "screen.txt").writeText(lines.joinToString("\n") + "\n")
        println("screen: ${File(out, "screen.png").absolutePath}\n" + lines.joinToString("\n"))
    }
}
