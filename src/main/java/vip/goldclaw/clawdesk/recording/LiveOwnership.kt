/*
 * Judges from a session's lastPartAt whether another device is probably still writing to it, and
 * builds the warning text. The timestamp is parsed to epoch ms and aged against a caller-supplied
 * nowMs. maybeActiveElsewhere requires status recording plus an age under RECENT_SECONDS. warning
 * reuses that age and names the device from the live source.
 */
package vip.goldclaw.clawdesk.recording

import java.time.Instant
import java.time.OffsetDateTime

/**
 * 多端会话归属判定(纯函数)。
 *
 * 依据服务端记录的 `lastPartAt` 判断这条 in-flight 会话是否近期还在别处写入:
 * 只有近期确有片写入时才警觉,没有片的会话永不视为活跃。只提警不锁死。
 */
object LiveOwnership {

    /** 本机设备名。 */
    const val HERE = "手机"

    /** 距上次写入小于这个秒数视为"别处正在写"。 */
    const val RECENT_SECONDS = 120.0

    /** ISO-8601 时间串 → epoch ms;空或解析失败 → null。 */
    fun parseMs(s: String?): Long? {
        if (s.isNullOrEmpty()) return null
        // The offset form is tried first, then the Instant form; if both fail the result is null
        // rather than an exception.
        return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
    }

    /** 上次片写入距 nowMs 的秒数;没 lastPartAt(从未有片)→ null。 */
    fun secondsSinceLastPart(dto: LiveRecDTO, nowMs: Long): Double? {
        val ms = parseMs(dto.live?.lastPartAt) ?: return null
        // Clamped at zero, so a lastPartAt later than nowMs reads as 0 seconds instead of a
        // negative age.
        return kotlin.math.max(0.0, (nowMs - ms) / 1000.0)
    }

    /** 判定:别处正在写吗?需要 in-flight(recording)+ 近期有 part。复用 [secondsSinceLastPart]。 */
    fun maybeActiveElsewhere(dto: LiveRecDTO, nowMs: Long): Boolean {
        if (dto.status != "recording") return false
        val d = secondsSinceLastPart(dto, nowMs) ?: return false
        // Example: last part 90 s ago gives true; exactly 120 s ago gives false.
        return d < RECENT_SECONDS
    }

    /** 警告文案:点明"哪台设备在写"。未知/其他平台模糊称"别的设备"。
     *  [finishing]=true → 结束前的风险确认文案;否则为继续录制前的文案。 */
    fun warning(dto: LiveRecDTO, nowMs: Long, finishing: Boolean = false): String {
        // An unknown age shows as 0, and toInt truncates, so 45.9 s shows as 45.
        val secondsAgo = (secondsSinceLastPart(dto, nowMs) ?: 0.0).toInt()
        val device = when (dto.live?.source) {
            "ios" -> "iPhone"
            "android" -> "手机(这台或另一台)"
            "macos" -> "Mac"
            "windows" -> "Windows 电脑"
            "web" -> "网页"
            else -> "别的设备"
        }
        return if (finishing) {
            "这条录音 $secondsAgo 秒前还在收到声音,可能正在$device" +
                "上录。现在结束会把那边正在录的这条一起收掉、直接生成纪要;确定是这台手机上次没结束的那条再结束。"
        } else {
            "这条录音 $secondsAgo 秒前还在收到声音,可能正在$device" +
                "上录。两边同时录会互相覆盖、丢掉一部分录音;确定是这台手机上次没结束的那条再继续。"
        }
    }
}
