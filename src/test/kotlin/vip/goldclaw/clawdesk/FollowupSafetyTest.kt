/*
 * Checks FollowupSafety, the rules that keep queued follow-up sends from being lost or sent twice.
 * These are restart recovery of journal rows, list edits that apply only after a successful save,
 * receipt and cancellation matching, server error handling, and merging of steer marks and live
 * messages. The tests share the q helper and pass plain values and lambdas, so they need no
 * Android runtime.
 */
package vip.goldclaw.clawdesk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FollowupSafetyTest {
    /**
     * Builds a row with text "t-" plus the id, no files and conversation c1; it defaults to draft
     * with no server id.
     */
    private fun q(id: String, state: String = "draft", serverId: String? = null) =
        AppStore.QueuedSend("t-$id", emptyList(), "c1", id = id, state = state, serverId = serverId)

    @Test fun restoredJournalRowsKeepOnlySafeStates() {
        // Unverified rows and composer restores without a server id survive a restart as they were.
        assertEquals("retained_unknown", FollowupSafety.restoredState("retained_unknown", null, null))
        // With the third argument null, retained_unknown and restore_composer stay as they were.
        assertEquals("restore_composer", FollowupSafety.restoredState("restore_composer", "t1", null))
        // A row the server never saw is held instead of being sent again on its own.
        assertEquals("held", FollowupSafety.restoredState("draft", "t1", null))
        assertEquals("held", FollowupSafety.restoredState("queued", null, null))
        // A submitting row stays submitting; with a server id, a null state becomes draft and
        // queued stays queued.
        assertEquals("submitting", FollowupSafety.restoredState("submitting", "t1", null))
        assertEquals("draft", FollowupSafety.restoredState(null, "t1", "s1"))
        assertEquals("queued", FollowupSafety.restoredState("queued", "t1", "s1"))
    }

    /**
     * The save lambda gets the list as it would be after the edit. The edit applies only if the
     * lambda returns true; a false result or a thrown error returns false and leaves the list
     * alone.
     */
    @Test fun listChangesOnlyAfterTheSaveSucceeds() {
        val items = mutableListOf(q("a"), q("b"))
        var saved: List<AppStore.QueuedSend>? = null
        // A failed or throwing save leaves memory as it was, so it never runs ahead of storage.
        assertFalse(FollowupSafety.removeAfterSave(items, 0) { false })
        assertFalse(FollowupSafety.replaceAfterSave(items, 1, q("b", "held")) { error("disk full") })
        assertEquals(listOf("a", "b"), items.map { it.id })
        assertEquals("draft", items[1].state)
        // Removing index 0 from [a, b] hands [b] to the save and then leaves items as [b].
        assertTrue(FollowupSafety.removeAfterSave(items, 0) { saved = it; true })
        assertEquals(listOf("b"), saved!!.map { it.id })
        assertEquals(listOf("b"), items.map { it.id })
        // An index outside the list returns false.
        assertFalse(FollowupSafety.removeAfterSave(items, 5) { true })
        // Dedup keeps the replacement and drops the other copies in the same saved step.
        val dup = mutableListOf(q("x", "retained", "s1"), q("y", "retained_unknown", "s1"), q("z"))
        // Replacing index 1 with y, using a predicate that matches server id s1, drops x and keeps
        // y and z, giving [y, z].
        assertTrue(FollowupSafety.replaceAndDedupAfterSave(dup, 1, q("y", "retained", "s1"), { it.serverId == "s1" }) { true })
        assertEquals(listOf("y", "z"), dup.map { it.id })
    }

    @Test fun receiptsMustMatchTheSentItem() {
        // Cancellation needs all four expected values to equal the four reported ones and the
        // status to be cancelled; a changed task id, another status or a null first value fails.
        assertTrue(FollowupSafety.matchingCancellation("s1", "c", "conv", "t1", "s1", "c", "conv", "t1", "cancelled"))
        assertFalse(FollowupSafety.matchingCancellation("s1", "c", "conv", "t1", "s1", "c", "conv", "t1", "queued"))
        assertFalse(FollowupSafety.matchingCancellation("s1", "c", "conv", "t1", "s1", "c", "conv", "t2", "cancelled"))
        assertFalse(FollowupSafety.matchingCancellation(null, "c", "conv", "t1", "s1", "c", "conv", "t1", "cancelled"))
        // A receipt whose fourth value is empty never matches.
        assertFalse(FollowupSafety.matchingReceipt("c", "conv", "t1", "", "c", "conv", "t1"))
        // A verified retained copy must carry the same text and files and no task yet.
        val ok = FollowupSafety.matchingVerifiedRetained("d1", "conv", "hi", listOf("f"), "d1", "c", "conv", "hi", listOf("f"), "retained", null)
        assertTrue(ok)
        // Different text, or a task already present, rejects the retained copy.
        assertFalse(FollowupSafety.matchingVerifiedRetained("d1", "conv", "hi", listOf("f"), "d1", "c", "conv", "hi!", listOf("f"), "retained", null))
        assertFalse(FollowupSafety.matchingVerifiedRetained("d1", "conv", "hi", listOf("f"), "d1", "c", "conv", "hi", listOf("f"), "retained", "task"))
        // Both final values null, or the first two different, mean no session match.
        assertFalse(FollowupSafety.verificationSessionMatches(1, 1, null, null))
        assertFalse(FollowupSafety.verificationSessionMatches(1, 2, "o", "o"))
    }

    @Test fun serverErrorsDecideHowAFailedSendIsKept() {
        // Each error code counts only while the task id is null.
        assertTrue(FollowupSafety.saveResultUnknown("FOLLOWUP_QUEUE_PENDING_UNKNOWN", null))
        assertTrue(FollowupSafety.savedOnServer("FOLLOWUP_QUEUE_PENDING_SAVED", null))
        assertTrue(FollowupSafety.restoreRejectedInput("FOLLOWUP_QUEUE_PENDING", null))
        // Once a task id is known the turn was accepted, so none of the recovery paths apply.
        assertFalse(FollowupSafety.saveResultUnknown("FOLLOWUP_QUEUE_PENDING_UNKNOWN", "t1"))
        assertFalse(FollowupSafety.restoreRejectedInput("FOLLOWUP_QUEUE_PENDING", "t1"))
        // Drafts are not submitted; a submitting row with a task but no server id is.
        assertFalse(FollowupSafety.shouldSubmit("draft", "conv", null, null))
        assertFalse(FollowupSafety.shouldSubmit("draft", "conv", "t1", "s1"))
        assertTrue(FollowupSafety.shouldSubmit("submitting", "conv", "t1", null))
        // A blank second value gives no owner; otherwise the owner is the base URL and user id
        // joined by a newline.
        assertNull(FollowupSafety.owner("https://x", " "))
        assertEquals("https://x\nu1", FollowupSafety.owner("https://x", "u1"))
        val inFlight = mutableListOf<String>()
        // The first start adds the key; a second start with the same key returns false.
        assertTrue(FollowupSafety.tryStartOnce(inFlight, "a"))
        assertFalse(FollowupSafety.tryStartOnce(inFlight, "a"))
    }

    @Test fun steerAndLiveTurnMerges() {
        val items = mutableListOf(q("a", "submitting", "s1"), q("b", "running", "s2"))
        // Matching by server id s1 marks row a steered and sets its supplement mode.
        assertTrue(FollowupSafety.markSteerConsumed(items, "s1", null))
        assertEquals("steered", items[0].state)
        assertEquals(FollowupSafety.STEER_CONSUMED, items[0].supplementMode)
        // A miss on server id can still match by the third argument (row b); that returns true,
        // but the running state is unchanged.
        assertTrue(FollowupSafety.markSteerConsumed(items, "zz", "b"))
        assertEquals("running", items[1].state)
        // With no match by either argument it returns false.
        assertFalse(FollowupSafety.markSteerConsumed(items, "zz", null))
        // A fresh server copy does not lose the consumed mark.
        val merged = FollowupSafety.mergeSupplement(items[0], items[0].copy(supplementMode = null, supplementLabel = null))
        // The merge keeps the consumed mode from the first copy when the second copy's mode is
        // null, and the caption then shows the consumed label.
        assertEquals(FollowupSafety.STEER_CONSUMED, merged.supplementMode)
        assertEquals(FollowupSafety.STEER_CONSUMED_LABEL, FollowupSafety.steerCaption("steered", merged.supplementMode, null))

        val history = listOf(ChatMsg("user", "q", taskId = "t1"), ChatMsg("assistant", "a", taskId = "t1"))
        val user = ChatMsg("user", "q2")
        val reply = ChatMsg("assistant", "", streaming = true)
        // The live pair is added back only while that conversation's turn is still streaming.
        assertEquals(4, FollowupSafety.restoreLiveMessages(history, true, "c1", "c1", user, reply).size)
        assertEquals(history, FollowupSafety.restoreLiveMessages(history, true, "c2", "c1", user, reply))
        assertEquals(history, FollowupSafety.restoreLiveMessages(history, false, "c1", "c1", user, reply))
        // When the live pair is already the history's own messages, nothing is added, so the size
        // stays 2.
        assertEquals(2, FollowupSafety.restoreLiveMessages(history, true, "c1", "c1", history[0], history[1]).size)
    }
}
