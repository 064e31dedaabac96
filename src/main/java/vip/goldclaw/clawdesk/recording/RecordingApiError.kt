package vip.goldclaw.clawdesk.recording

/** 录音端点错误。missing 为服务端返回的缺片 seq 列表。 */
class RecordingApiError(
    val status: Int,
    val code: String,
    override val message: String,
    val recordingId: String? = null,
    val missing: List<Int>? = null,
) : Exception(message) {
    /** 传输层错误(status 为 0)。 */
    val isTransport: Boolean get() = status == 0
}
