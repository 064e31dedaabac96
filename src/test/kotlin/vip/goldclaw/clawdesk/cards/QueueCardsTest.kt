/*
 * Checks the QueueCards rules behind queued follow-up cards: which rows become cards and in what
 * order, when steer, edit and delete are enabled and which help or second line they show, and how
 * a reorder is moved, dragged, reconciled with the server's order and retried. Every check calls
 * pure functions on Row values and key lists.
 */
package vip.goldclaw.clawdesk.cards

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import vip.goldclaw.clawdesk.cards.QueueCards.Busy
import vip.goldclaw.clawdesk.cards.QueueCards.Row

/** The queue-card rules that the queued follow-up job (steer, edit, reorder, cancel) rests on. */
class QueueCardsTest {
    /**
     * Row's arguments are key, server id, text, file count, state and rank; by default the server
     * id is "s-" plus the key.
     */
    private fun row(key: String, rank: Int? = null, state: String = "queued", files: Int = 0, serverId: String? = "s-$key") =
        Row(key, serverId, "msg $key", files, state, rank)

    @Test fun cardsPutRankedRowsFirstThenUnrankedThenUnconfirmed() {
        // Ranked rows come first by rank (a=1, b=2), then unranked n, then unconfirmed u. Steered
        // x gets no card, and with card mode off no card is returned.
        val rows = listOf(row("u", state = "unconfirmed"), row("b", 2), row("n"), row("a", 1), row("x", state = "steered"))
        assertEquals(listOf("a", "b", "n", "u"), QueueCards.cards(rows, cardMode = true).map { it.key })
        assertTrue(QueueCards.cards(rows, cardMode = false).isEmpty())
        // A queued row without a server id has no card state; a submitting row without one shows
        // as unconfirmed.
        assertEquals("queued", QueueCards.rowState("queued", "s1"))
        assertNull(QueueCards.rowState("queued", null))
        assertEquals("unconfirmed", QueueCards.rowState("submitting", null))
    }

    @Test fun steerAndEditAvailability() {
        // The help text follows the check order: attachments outrank an idle task.
        assertEquals(QueueCards.STEER_BLOCKED_FILES, QueueCards.steer(row("a", files = 1), false, true, null, null).help)
        assertEquals(QueueCards.STEER_BLOCKED_IDLE, QueueCards.steer(row("a"), false, true, null, null).help)
        // Steering needs a server id, the third flag and no busy state, and the last argument must
        // not be the row itself.
        assertFalse(QueueCards.steer(row("a", serverId = null), true, true, null, null).enabled)
        assertTrue(QueueCards.steer(row("a"), true, true, null, "b").enabled)
        assertFalse(QueueCards.steer(row("a"), true, true, null, "a").enabled)
        assertFalse(QueueCards.steer(row("a"), true, false, null, null).enabled)
        assertFalse(QueueCards.steer(row("a"), true, true, Busy.Deleting, null).enabled)
        // Editing wants no edit open anywhere; deleting only spares the row being edited.
        assertFalse(QueueCards.edit(row("a"), true, null, "b").enabled)
        assertTrue(QueueCards.edit(row("a"), true, null, null).enabled)
        assertTrue(QueueCards.delete(row("a", state = "unconfirmed"), null, "b").enabled)
        assertFalse(QueueCards.delete(row("a"), null, "a").enabled)
        // The steering line outranks a failed delete, which shows when the row is not busy.
        assertEquals(QueueCards.LINE_STEERING, QueueCards.secondLine(row("a"), Busy.Steering, deleteFailed = true))
        assertEquals(QueueCards.LINE_DELETE_FAILED, QueueCards.secondLine(row("a", state = "unconfirmed"), null, deleteFailed = true))
    }

    @Test fun reorderMovesReconcilesAndRetriesOnce() {
        // A target past the end puts the item last; a source index out of range leaves the list as
        // it was.
        assertEquals(listOf("b", "c", "a"), QueueCards.move(listOf("a", "b", "c"), 0, 5))
        assertEquals(listOf("a", "b"), QueueCards.move(listOf("a", "b"), 3, 0))
        // Dragging 75 with 50 per row moves index 0 to 2 and index 1 to 0, staying within the 3
        // rows.
        assertEquals(2, QueueCards.dragTarget(0, 75f, 50f, 3))
        assertEquals(0, QueueCards.dragTarget(1, -75f, 50f, 3))
        // The unknown x and the second b are dropped, and the missing c is appended.
        assertEquals(listOf("b", "a", "c"), QueueCards.reconcileOrder(listOf("b", "x", "b", "a"), listOf("a", "b", "c")))
        // The first retry returns the reconciled order; after one retry, or when nothing changes,
        // it returns null.
        assertEquals(listOf("b", "a", "c"), QueueCards.reorderRetry(listOf("b", "a"), listOf("a", "b", "c"), retried = false))
        assertNull(QueueCards.reorderRetry(listOf("b", "a"), listOf("a", "b", "c"), retried = true))
        assertNull(QueueCards.reorderRetry(listOf("a", "b"), listOf("a", "b"), retried = false))
    }
}
