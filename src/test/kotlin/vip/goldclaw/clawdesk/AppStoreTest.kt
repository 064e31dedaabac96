package vip.goldclaw.clawdesk

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    @Before fun setUp() {
        Prefs.init(ApplicationProvider.getApplicationContext())
    }

    @Test fun chatFontStepIndexesBothTables() {
        // Prefs keeps the step in 0..5 (default 2); scales and labels must cover every step.
        assertEquals(AppStore.CHAT_FONT_SCALES.size, AppStore.CHAT_FONT_LABELS.size)
        val store = AppStore()
        assertEquals(2, store.chatFontStep)
        assertEquals(1.0f, store.chatFontScale)
        assertEquals("标准", AppStore.CHAT_FONT_LABELS[store.chatFontStep])
        store.setChatFontStep(9)
        assertEquals(5, Prefs.chatFontStep)
        assertEquals(AppStore.CHAT_FONT_SCALES.last(), store.chatFontScale)
        assertEquals("特大", AppStore.CHAT_FONT_LABELS[store.chatFontStep])
    }

    @Test fun queuedSendsAreNeverDroppedUnsaved() {
        val store = AppStore()
        val draft = AppStore.QueuedSend("补充", emptyList(), null)
        store.queuedSends.add(draft)
        // Nobody is signed in, so the journal cannot be written: the withdrawal holds the message
        // instead of dropping it.
        store.cancelQueuedSend(draft.id)
        assertEquals(listOf("held"), store.queuedSends.map { it.state })
        assertEquals("撤回未能保存，消息已暂停发送，请重试", store.loadError)
        // A retained copy hides behind the unverified row with the same server id; acknowledged
        // failures are hidden.
        store.queuedSends.clear()
        store.queuedSends.add(AppStore.QueuedSend("a", emptyList(), null, id = "r", serverId = "s1", state = "retained"))
        store.queuedSends.add(AppStore.QueuedSend("a", emptyList(), null, id = "u", serverId = "s1", state = "retained_unknown"))
        store.queuedSends.add(AppStore.QueuedSend("b", emptyList(), null, id = "f", state = "acknowledged_failed"))
        assertEquals(listOf("u"), store.visibleQueuedSends.map { it.id })
        // An unverified row cannot be withdrawn before it is checked.
        store.cancelQueuedSend("u")
        assertEquals(3, store.queuedSends.size)
        assertEquals("保存结果尚未确认，请先核对；不要重复发送。", store.loadError)
    }
}
