package vip.goldclaw.clawdesk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import vip.goldclaw.clawdesk.net.Api

/**
 * Refresh the drawer counter caches in the background. Four independent
 * endpoints (outputs, inbound files, reminders, brain overview) run in
 * parallel; a failed call leaves its cache as it was.
 *
 * The auth generation is re-checked once all results are back, so counts
 * from a previous session are never written into the store.
 */
internal suspend fun CoroutineScope.refreshDrawerCounts(store: AppStore, gen: Int) {
    val outsD  = async(Dispatchers.IO) { runCatching { Api.outputs() } }
    val inD    = async(Dispatchers.IO) { runCatching { Api.inboundFiles() } }
    val remD   = async(Dispatchers.IO) { runCatching { Api.reminders() } }
    val brainD = async(Dispatchers.IO) { runCatching { Api.brainOverview() } }
    // All four calls have already started, so these awaits take only as long as the slowest call.
    val out  = outsD.await().getOrNull()
    val inb  = inD.await().getOrNull()
    val rems = remD.await().getOrNull()
    val brn  = brainD.await().getOrNull()
    // If auth flipped while the fetches were in flight, throw away the
    // results entirely.
    if (gen != store.authGeneration) return
    if (out != null) {
        store.outputs.clear()
        store.outputs.addAll(out)
    }
    if (inb != null) {
        store.inboundFiles.clear()
        store.inboundFiles.addAll(inb)
    }
    // Set when either file list was refreshed, even if the other call failed.
    if (out != null || inb != null) store.filesCounted = true
    if (rems != null) {
        val (items, err) = rems
        // A reported error sets the count to null instead of keeping the old value. Otherwise only
        // enabled reminders count, e.g. two of three.
        store.activeReminderCount = if (err == null) items.count { it.enabled } else null
    }
    if (brn != null) {
        store.brainEnabled = brn.enabled
        store.brainPageCount = brn.pages.size
    }
}
