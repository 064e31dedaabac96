package vip.goldclaw.clawdesk.jobs

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.ui.ThemeState

/** J31: the drawer's ⚙ opens Settings; picking 外观 → 黑暗 shows on the row (the theme's state) and is stored in the prefs file. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest : JobTest() {
    @Test fun appearanceChangesAndPersists() {
        openSettings()
        tapRow("跟随系统")
        compose.onNodeWithText("黑暗").performClick()
        waitForText("黑暗")
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("跟随系统")).fetchSemanticsNodes().isEmpty() }
        val stored = context.getSharedPreferences("clawdesk", Context.MODE_PRIVATE).getString("appearance", null)
        assertEquals("dark", stored)
        assertEquals("dark", ThemeState.appearance) // the app's theme follows at once
        ThemeState.changeAppearance("system") // the theme state outlives the test
    }
}
