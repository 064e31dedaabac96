package vip.goldclaw.clawdesk.recording

/**
 * Policy for silent recordings: decides what to show, and the caller
 * performs any side effects. Consumes [LiveSilenceDetector] results.
 */
object LiveSilence {

    /** Full-recording heuristic: true iff every detector heard nothing. */
    fun recordedNothing(detectors: List<LiveSilenceDetector>, wholeRecording: Boolean): Boolean =
        wholeRecording && detectors.isNotEmpty() && detectors.all { it.heardNothing }

    /** What the quick-summary card body shows. */
    sealed class QuickBody {
        data object NoSound : QuickBody()
        data object Waiting : QuickBody()
        data object TimedOut : QuickBody()
        data class Summary(val text: String) : QuickBody()
    }

    /** Precedence:
     *   1. a non-blank summary always wins;
     *   2. otherwise no sound beats a timeout;
     *   3. otherwise a timeout, else still waiting. */
    fun quickBody(text: String?, noSound: Boolean, timedOut: Boolean): QuickBody {
        // Trimming makes whitespace-only text fall through, so "  " with noSound yields NoSound
        // rather than an empty Summary.
        val s = text?.trim()
        if (!s.isNullOrEmpty()) return QuickBody.Summary(s)
        if (noSound) return QuickBody.NoSound
        return if (timedOut) QuickBody.TimedOut else QuickBody.Waiting
    }

    /** Recording duration formatted "X 小时 Y 分" / "Y 分 Z 秒" / "N 秒". */
    fun durationText(ms: Int): String {
        // Integer division drops milliseconds and negative ms clamps to 0; e.g. 3725000 ms is 3725
        // s, shown as "1 小时 2 分" with the 5 seconds dropped.
        val s = maxOf(0, ms / 1000)
        return when {
            s >= 3600 -> "${s / 3600} 小时 ${(s % 3600) / 60} 分"
            s >= 60 -> "${s / 60} 分 ${s % 60} 秒"
            else -> "$s 秒"
        }
    }

    const val NO_SOUND_TEXT: String =
        "这次没有录到声音(麦克风可能没开或被静音),纪要会是空的。请检查麦克风后重新录。"
    const val MIC_WARNING: String =
        "没有收到麦克风声音:麦克风可能没开、被静音,或选错了输入设备"
    const val QUICK_TIMED_OUT_TEXT: String = "速记版没来得及生成,完整纪要稍后推送到对话"
}
