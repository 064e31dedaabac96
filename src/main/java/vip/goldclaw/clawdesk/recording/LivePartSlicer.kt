package vip.goldclaw.clawdesk.recording

import kotlin.math.max

/**
 * 前端定长切片(纯逻辑,无 Android 依赖)。
 *
 * - 按**样本数**精确切片,跨 block 拼接(麦克风 block 与目标片长无需对齐)。
 * - 静音也是样本,原样打包,不在这里滤静音。
 * - seq 单调递增;[flush] 把尾部不足一整片的余量封成末片。
 */
class LivePartSlicer(partMs: Int, maxPartBytes: Int, startSeq: Int) {
    /** 每片样本数 = min(目标时长样本, 大小上限对应样本)(2 bytes/sample);
     *  partMs 至少按 200ms 计,结果下限 3200 样本(200ms)。 */
    val partSamples: Int = max(
        3200,
        minOf(max(200, partMs) * LivePCM.SAMPLE_RATE / 1000, max(3200, maxPartBytes / 2)),
    )

    /**
     * This starts with room for two parts. append grows it when needed, so incoming block size is
     * unbounded.
     */
    private var pending = ShortArray(partSamples * 2)

    /** 当前**未满一片**的缓存样本数。 */
    var pendingSamples = 0
        private set

    /** 下一个将发出的 seq。 */
    var nextSeq = max(0, startSeq)
        /**
         * A negative startSeq starts at 0.
         */
        private set

    /** 累计发出的**样本数**(÷[LivePCM.SAMPLE_RATE] = 秒)。 */
    var emittedSamples = 0
        private set

    /** 最近发出片的 seq(= nextSeq - 1)。 */
    val lastSeq: Int get() = nextSeq - 1

    /** 喂入麦克风 block(前 [count] 个样本);返回本次切出的**整片**(不足一整片的余量留缓冲)。 */
    fun append(samples: ShortArray, count: Int = samples.size): List<LivePart> {
        if (count <= 0) return emptyList()
        // Capacity at least doubles, e.g. 32000 with 10000 pending plus a 30000 block grows to
        // 64000.
        if (pendingSamples + count > pending.size) pending = pending.copyOf(maxOf(pending.size * 2, pendingSamples + count))
        System.arraycopy(samples, 0, pending, pendingSamples, count)
        pendingSamples += count
        val out = ArrayList<LivePart>()
        var offset = 0
        // One block can yield several parts, e.g. 10000 pending with partSamples 3200 gives three
        // parts and leaves 400.
        while (pendingSamples - offset >= partSamples) {
            out.add(emit(offset, partSamples))
            offset += partSamples
        }
        if (offset > 0) {
            // 把未切尽的余量前移。System.arraycopy 对重叠区间安全(类 memmove,源/目标可重叠)。
            System.arraycopy(pending, offset, pending, 0, pendingSamples - offset)
            pendingSamples -= offset
        }
        return out
    }

    /** 把缓冲中不足一整片的余量封成一片发出;无余量 → null。 */
    fun flush(): LivePart? {
        if (pendingSamples == 0) return null
        // The tail part is shorter than partSamples but still takes a seq and counts toward
        // emittedSamples.
        val part = emit(0, pendingSamples)
        pendingSamples = 0
        return part
    }

    /** 把 pending 中从 [offset] 起的 [samples] 个样本封成一片,seq 递增。 */
    private fun emit(offset: Int, samples: Int): LivePart {
        val part = LivePart(nextSeq, LivePCM.bytes(pending, offset, samples))
        nextSeq += 1
        emittedSamples += samples
        return part
    }
}
