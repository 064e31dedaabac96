package vip.goldclaw.clawdesk.voice

import java.io.File

/** Per-reply synthesis cache. Keyed by text+voice+speed; evicts the oldest entry past LIMIT
 *  and deletes its on-disk WAVs. */
object ReplyVoiceCache {
    const val LIMIT = 60
    /**
     * Insertion order is save order. Reads through notes() don't reorder, so eviction goes by last
     * save, not last use.
     */
    private val store = LinkedHashMap<String, List<VoiceNote>>()

    fun notes(key: String): List<VoiceNote>? {
        val v = store[key] ?: return null
        // An empty list counts as a miss.
        if (v.isEmpty()) return null
        // If any WAV is missing on disk, drop the entry.
        val allExist = v.all { File(it.path).exists() }
        if (!allExist) {
            // Only the entry is dropped; WAVs of it that still exist stay on disk.
            store.remove(key)
            return null
        }
        return v
    }

    /** Re-store (moves the key to the newest position). Evicts oldest beyond LIMIT, deleting
     *  its on-disk WAVs. Files of a prior entry under the same key that the new notes no
     *  longer reference are deleted. */
    fun save(notes: List<VoiceNote>, key: String) {
        if (notes.isEmpty()) return
        val prior = store.remove(key)
        if (prior != null) {
            // Paths reused by the new notes are spared, so re-saving the same files keeps them.
            val newPaths = notes.mapTo(HashSet()) { it.path }
            for (old in prior) if (old.path !in newPaths) File(old.path).delete()
        }
        store[key] = notes
        while (store.size > LIMIT) {
            // The first key is the least recently saved.
            val oldestKey = store.keys.first()
            store.remove(oldestKey)?.forEach { File(it.path).delete() }
        }
    }

    fun invalidate(key: String) {
        store.remove(key)?.forEach { File(it.path).delete() }
    }

    /** True if [path] is owned by any cache entry. */
    fun owns(path: String): Boolean {
        return store.values.any { notes -> notes.any { it.path == path } }
    }

    /** Test-only helper: clear the cache without touching disk. */
    internal fun clearForTest() {
        store.clear()
    }
}
