/*
 * Decides how live recording reacts when a call or another app takes the microphone, and holds the
 * notices for those cases and for network backlog. began pauses only while recording; ended offers
 * a resume, never performs it, and only after an interruption pause that is still in effect.
 * clearsOnResume recognizes notices partly by exact match and partly by prefix.
 */
package vip.goldclaw.clawdesk.recording

/**
 * 来电/外部占用麦克风的体验策略(决策与提示文案)。
 *
 * 通话期"自动暂停"并提示;占用结束且仍处于暂停态则**提示点「继续」而不自动恢复**;
 * 恢复失败则保持暂停并提示。决策为纯函数。
 */
object LiveInterruption {

    const val PAUSED_NOTICE = "来电或其他应用占用了麦克风,录音已自动暂停(已录的都在)"
    const val RESUMABLE_NOTICE = "麦克风空出来了,点「继续」接着录"
    const val MIC_BUSY_NOTICE = "麦克风还被来电或其他应用占着,录音仍暂停:通话结束后再点「继续」"
    /**
     * clearsOnResume matches this notice by its opening text, so rewording that opening would
     * leave it on screen after resuming.
     */
    const val RESUME_FAILED_NOTICE = "麦克风没能重新打开,录音仍暂停:稍后再点「继续」;一直不行的话先结束这段录音"

    /** 重连积压提醒的前缀。 */
    const val BACKLOG_NOTICE_PREFIX = "网络断开太久"

    /** 网络断开过久、积压录音未上传时的提醒(以 [BACKLOG_NOTICE_PREFIX] 开头)。 */
    const val BACKLOG_NOTICE = "网络断开太久,已有约 30 分钟的录音没传上去,录音已自动暂停:网络恢复、传完后点「继续」接着录"

    /** 弱网重试提醒的前缀。 */
    const val RETRY_NOTICE_PREFIX = "网络不稳"

    /** 恢复失败时的提示与"麦克风是否仍被占用":仍被占用 → 占用提示 + true;否则 → 重开失败提示 + false。 */
    fun resumeFailed(micStillBusy: Boolean): Pair<String, Boolean> =
        if (micStillBusy) MIC_BUSY_NOTICE to true else RESUME_FAILED_NOTICE to false

    /** 恢复录音时是否应清掉该提示(来电/占用、恢复失败、网络积压与网络恢复类提示)。 */
    fun clearsOnResume(notice: String?): Boolean = notice != null && (
        notice == PAUSED_NOTICE || notice == RESUMABLE_NOTICE || notice == MIC_BUSY_NOTICE ||
            notice.startsWith("麦克风没能重新打开") ||
            notice.startsWith(BACKLOG_NOTICE_PREFIX) || notice.startsWith("网络恢复了")
        )

    /**
     * Result of began and ended; the two non-None cases carry the notice text to show.
     */
    sealed class Action {
        data object None : Action()
        data class AutoPause(val notice: String) : Action()
        data class OfferResume(val notice: String) : Action()
    }

    /** 通话开始:录制中才自动暂停;非录制态不打扰。 */
    fun began(isRecording: Boolean): Action =
        if (isRecording) Action.AutoPause(PAUSED_NOTICE) else Action.None

    /** 占用结束:仅曾被来电自动暂停且当前仍处于暂停态才提示"点继续恢复",不自动恢复。 */
    fun ended(autoPausedByInterruption: Boolean, stillPaused: Boolean): Action =
        if (autoPausedByInterruption && stillPaused) Action.OfferResume(RESUMABLE_NOTICE) else Action.None
}
