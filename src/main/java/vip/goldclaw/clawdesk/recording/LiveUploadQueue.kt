/*
 * Keeps pending recording parts ordered by seq and allows one part in flight at a time. next()
 * hands out the lowest seq, and succeeded(), failed() or drop() must clear that slot before next()
 * returns anything again. Alongside, it tracks queued bytes, a failure count that drives
 * exponential backoff, and a bounded cache of succeeded parts. requeue() uses that cache to refill
 * parts the server reports missing.
 */
package vip.goldclaw.clawdesk.recording

import java.util.SortedMap
import kotlin.math.min
import kotlin.math.pow

/**
 * 分片上传的**纯逻辑内核**(无 IO):分片有序队列、失败退避、
 * 积压判定、缺片补传。
 */
class LiveUploadQueue(private val recentLimit: Int = 30) {
    /**
     * Sorted so firstKey() is always the lowest pending seq; entries stay here while in flight, so
     * bytes still counts them.
     */
    private val parts: SortedMap<Int, ByteArray> = sortedMapOf()
    private val recent = HashMap<Int, ByteArray>()
    /**
     * Holds seqs in success order; the oldest are evicted from recent once more than recentLimit
     * are held.
     */
    private val recentOrder = ArrayDeque<Int>()

    var bytes: Int = 0
        private set
    var inFlight: Int? = null
        private set
    var failures: Int = 0
        private set

    val count: Int
        get() {
            return parts.size
        }
    val overBacklogLimit: Boolean
        get() {
            return bytes >= BACKLOG_LIMIT_BYTES
        }

    val isEmpty: Boolean
        get() = parts.isEmpty()

    /** 当前仍需送达服务端的分片副本。 */
    fun snapshot(): Map<Int, ByteArray> =
        HashMap(parts)

    /** 入队或覆盖同 seq(覆盖时不重复计数字节)。 */
    fun add(seq: Int, data: ByteArray) {
        val old = parts.put(seq, data)
        // Replacing a 100-byte part with a 150-byte one adds 50, not 150.
        bytes += data.size - (old?.size ?: 0)
    }

    /**
     * 取下一片待传(保序 seq 最小者)。已有在途则返回 null(同时刻只一片在途)。
     */
    fun next(): LivePart? {
        if (inFlight != null || parts.isEmpty()) return null
        val first = parts.firstKey()
        inFlight = first
        return LivePart(first, parts[first]!!)
    }

    /** 在途成功:移除、清退避、最近成功缓存可按需重传。 */
    fun succeeded(seq: Int) {
        val data = parts.remove(seq)
        if (data != null) {
            bytes -= data.size
            recent[seq] = data
            recentOrder.addLast(seq)
            while (recentOrder.size > recentLimit) {
                recent.remove(recentOrder.removeFirst())
            }
        }
        if (inFlight == seq) inFlight = null
        failures = 0
    }

    /** 在途瞬时失败:退出在途、累计失败、返回下次重试退避毫秒。 */
    fun failed(seq: Int): Long {
        if (inFlight == seq) inFlight = null
        failures += 1
        return backoffMs(failures)
    }

    /** 丢弃该片,不再重试。 */
    fun drop(seq: Int) {
        val data = parts.remove(seq)
        if (data != null) bytes -= data.size
        if (inFlight == seq) inFlight = null
    }

    /** 失败退避归零。 */
    fun resetBackoff() {
        failures = 0
    }

    fun clear() {
        parts.clear()
        recent.clear()
        recentOrder.clear()
        inFlight = null
        failures = 0
        bytes = 0
    }

    /**
     * 把服务端缺失的分片重新入队。优先复用最近成功缓存内的字节；缓存中
     * 已没有的缺口原样返回，由上层处理。
     */
    fun requeue(missing: List<Int>): List<Int> {
        val unavailable = ArrayList<Int>()
        for (seq in missing) {
            // A seq that is still queued needs nothing; a cache miss is returned to the caller
            // instead of being queued.
            if (parts.containsKey(seq)) continue
            val data = recent.get(seq)
            if (data != null) add(seq, data) else unavailable.add(seq)
        }
        return unavailable
    }

    companion object {
    /** 积压字节上限,达到即视为超限。 */
    const val BACKLOG_LIMIT_BYTES = 57_600_000
    const val FINISHING_MAX_BACKOFF_MS = 2_000L

    /** 退避:2^(n-1)*500ms(指数最多按 n=10 计),上限 30s。 */
    fun backoffMs(failures: Int): Long {
        if (failures <= 0) return 0L
        // The exponent is capped at 9: failures 1 gives 500 ms, 3 gives 2000 ms, and 7 gives
        // 32000, which is clamped to 30000.
        val exp = min(failures, 10) - 1
        return min(30_000.0, 2.0.pow(exp) * 500.0).toLong()
    }
    }
}
