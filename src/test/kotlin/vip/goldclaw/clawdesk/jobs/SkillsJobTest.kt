package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 技能 lists optional and bundled skills; switching an optional one off is saved for the account. */
@RunWith(RobolectricTestRunner::class)
class SkillsJobTest : JobTest() {
    @Test fun turnsAnOptionalSkillOff() {
        openFromDrawer("技能")
        waitForText("音乐创作")
        // optional skills come first: 实时页面, 音乐创作, 提醒
        val music = compose.onAllNodes(isToggleable())[1]
        music.assertIsOn()
        music.performClick()
        compose.waitUntil(15_000) { synchronized(server.lock) { user.extra["skill:music"] == false } }
        compose.waitForIdle()
        compose.onAllNodes(isToggleable())[1].assertIsOff()
        check(synchronized(server.lock) { user.extra["skill:live_pages"] == null })
    }
}
