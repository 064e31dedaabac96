package vip.goldclaw.clawdesk.ui

/**
 * 进程级 md 解析缓存：解析后的 blocks 只跟 raw 文本走，按正文键缓存。LRU 兜底，最多保留 160 条。
 */
internal object MarkdownCache {
    /**
     * Access order plus size > 160 makes the 161st entry evict the least recently read one.
     */
    private val map = object : LinkedHashMap<String, List<MdBlock>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<MdBlock>>?) = size > 160
    }

    @Synchronized
    fun blocks(raw: String): List<MdBlock> = map[raw] ?: parseMarkdownBlocks(raw).also { map[raw] = it }
}
