package vip.goldclaw.clawdesk.recording

// Liveness probe: classify the recording as "confirmed gone" only when the
// server answers 404 or RECORDING_NOT_FOUND; any other failure is reported as Failed.
internal suspend fun probeRecording(id: String): LiveSummaryFollow.Probe =
    try {
        // Any successful detail call yields its status, whatever value the server reports.
        LiveSummaryFollow.Probe.Status(RecordingApi.detail(id).status)
    } catch (e: RecordingApiError) {
        // Either signal alone counts as gone; other API errors stay Failed.
        if (e.status == 404 || e.code == "RECORDING_NOT_FOUND") LiveSummaryFollow.Probe.NotFound
        else LiveSummaryFollow.Probe.Failed
    } catch (e: Throwable) {
        LiveSummaryFollow.Probe.Failed
    }
