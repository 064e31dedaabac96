/*
 * Passes a settled full-summary event unchanged to LiveRecorder.fullSummarySettled.
 */
package vip.goldclaw.clawdesk.recording

private class FollowFullSummary {
    suspend operator fun invoke(settled: LiveSummaryFollow.Settled) {
        LiveRecorder.fullSummarySettled(settled)
    }
}
