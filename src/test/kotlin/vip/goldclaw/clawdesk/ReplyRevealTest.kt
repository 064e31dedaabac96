package vip.goldclaw.clawdesk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplyRevealTest {
    private var now = 0.0
    private fun reveal() = ReplyReveal { now }

    @Test fun onlyTheStartedReplyIsRevealedAndShownAsAPrefix() {
        val r = reveal()
        r.start("r1")
        // Text for another reply is ignored.
        assertFalse(r.update("r2", "other", false))
        assertEquals("", r.target)
        now = 10.0
        assertFalse(r.update("r1", "Hello world.\n", false))
        assertEquals("Hello world.\n", r.target)
        val shown = r.shown(ChatMsg("assistant", "Hello world.\n", id = "r1"))!!
        assertTrue("Hello world.\n".startsWith(shown))
        // A bubble whose text differs from the target, or another bubble, shows its full text.
        assertNull(r.shown(ChatMsg("assistant", "Hello", id = "r1")))
        assertNull(r.shown(ChatMsg("assistant", "Hello world.\n", id = "r2")))
        assertTrue(r.isRevealing("r1"))
        // Text that does not extend the target restarts it; the caller then drops its marks.
        assertTrue(r.update("r1", "Bye.\n", false))
        assertTrue(r.update("r1", "Bye now.\n", true))
    }

    @Test fun finishingRunsToTheEndAndEndStopsEverything() {
        val r = reveal()
        r.start("r1")
        r.update("r1", "One line.\n", false)
        r.finish("r1", "One line.\nTwo lines.\n")
        var frame = 0.0
        // The finish deadline bounds the reveal, so frames always bring it to the end.
        repeat(2000) { if (r.revealing) { frame += 16.0; now = frame; r.tick(frame) } }
        assertFalse(r.revealing)
        assertEquals("One line.\nTwo lines.\n".length, r.cursor)

        val e = reveal()
        e.start("r2")
        e.update("r2", "partial", false)
        e.end()
        assertFalse(e.revealing)
        assertNull(e.replyId)
        assertFalse(e.update("r2", "partial more", false))
        assertNull(e.shown(ChatMsg("assistant", "partial", id = "r2")))
    }

    @Test fun disabledRevealFinishesAtOnce() {
        val r = reveal()
        r.enabled = false
        r.start("r1")
        r.update("r1", "Text.\n", false)
        // The final text adds more than was shown; a disabled reveal still ends at once.
        r.finish("r1", "Text.\nMore text follows here.\n")
        assertFalse(r.revealing)
        assertEquals("Text.\nMore text follows here.\n".length, r.cursor)
    }
}
