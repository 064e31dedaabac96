/*
 * Moves the 字体大小 slider to step 5 through its SetProgress action, then checks the label,
 * Prefs.chatFontStep and, after going back, the settings row.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.Prefs

/** 字体大小 → the slider sets the chat font step, stored in Prefs and shown on the settings row. */
@RunWith(RobolectricTestRunner::class)
class FontSizeJobTest : JobTest() {
    @Test fun fontStepChangesAndPersists() {
        openSettings()
        tapRow("字体大小")
        waitForText("当前:标准")
        // onNode needs exactly one node with SetProgress, the slider; setting 5f moves the label
        // from 标准 to 特大.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        waitForText("当前:特大")
        assertEquals(5, Prefs.chatFontStep)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitForText("特大")
    }
}
