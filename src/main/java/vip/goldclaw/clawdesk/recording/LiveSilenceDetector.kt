package vip.goldclaw.clawdesk.recording

import kotlin.math.max

/**
 * Per-channel silent-recording watchdog for live recording.
 *
 * Alerts on digital silence (peak below [SILENCE_PEAK]) sustained for
 * [ENTER_AFTER_MS], or on no audio callbacks for [NO_CALLBACK_MS].
 * One detector per mic channel.
 */
class LiveSilenceDetector(nowMs: Double) {

    enum class Reason { SilentSamples, NoCallbacks }

    private var lastFeedMs = nowMs     // primed so a recording without any
                                       // callback still trips NoCallbacks
    var reason: Reason? = null
        private set

    /** The sticky silent bit, derived from [reason]. */
    val silent: Boolean get() = reason != null

    var totalMs = 0.0       // observed time
        private set
    var silentMs = 0.0      // of which digitally silent time
        private set
    var soundBlocks = 0     // blocks with peak at or above the digital-silence
        private set         // threshold
    var blocks = 0          // total feed calls
        private set

    /** Share of silent time over the channel's lifetime. */
    val silentRatio: Double get() = if (totalMs > 0) silentMs / totalMs else 1.0

    /** Whole-recording heuristic: this channel contributed no sound block,
     *  or nearly everything was digital silence. */
    val heardNothing: Boolean get() = soundBlocks == 0 || silentRatio >= NO_SOUND_RATIO

    var runMs = 0.0
        private set

    /** Fed with the block's peak, its duration and the block-end timestamp;
     *  returns true when the reason changes.  All durations are ms. */
    fun feed(peak: Float, blockDurationMs: Double, nowMs: Double): Boolean {
        val previousReason = reason
        // Negative durations add no time but still count as a block.
        val dur = max(0.0, blockDurationMs)
        lastFeedMs = nowMs
        blocks += 1
        totalMs += dur
        if (isDigitalSilence(peak)) {
            // Silent: extends the run and counts toward the silent time.
            silentMs += dur
            runMs += dur
            // Only an unbroken run of at least 3000 ms sets SilentSamples; with 100 ms blocks that
            // is the 30th silent block in a row. A silent block never clears an existing
            // NoCallbacks.
            if (runMs >= ENTER_AFTER_MS) reason = Reason.SilentSamples
        } else {
            // Sound: breaks the run.
            soundBlocks += 1
            runMs = 0.0
            // Any sound block clears either reason, including NoCallbacks.
            reason = null
        }
        // True on entering, leaving or switching reason, e.g. NoCallbacks to SilentSamples.
        return previousReason != reason
    }

    /** Periodic cadence check; returns true on the flip into NoCallbacks. */
    fun tick(nowMs: Double): Boolean {
        // Once any reason is set, ticking never overrides it, so SilentSamples is not replaced by
        // NoCallbacks.
        if (reason != null) return false
        // The gap is inclusive: a last feed at 1000 trips on a tick at 3500.
        if (nowMs - lastFeedMs < NO_CALLBACK_MS) return false
        reason = Reason.NoCallbacks
        return true
    }

    /** Clears the silent state and the current run for a restarted stream;
     *  the totals and soundBlocks are kept.  Returns whether the silent bit
     *  was set. */
    fun restart(nowMs: Double): Boolean {
        val wasSilent = silent
        reason = null
        runMs = 0.0
        lastFeedMs = nowMs
        return wasSilent
    }

    companion object {
        /** Peaks below this count as digital silence. */
        const val SILENCE_PEAK = 1e-6f

        /** Sustained silence of at least this long sets SilentSamples. */
        const val ENTER_AFTER_MS = 3000.0

        /** Silent-time share at or above which a channel heard nothing. */
        const val NO_SOUND_RATIO = 0.95

        /** No feed for this long sets NoCallbacks. */
        const val NO_CALLBACK_MS = 2500.0

        /** The digital-silence rule; NaN counts as silent. */
        fun isDigitalSilence(peak: Float): Boolean = !(peak >= SILENCE_PEAK)
    }
}
