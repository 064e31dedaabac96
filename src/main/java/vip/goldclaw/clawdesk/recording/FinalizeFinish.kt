/*
 * Calls RecordingApi.finish with the recording id, the last chunk sequence and the force flag's
 * value when invoked, turning any thrown exception into a failed Result.
 */
package vip.goldclaw.clawdesk.recording

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** 以最后块序号调 finish，结果包进 Result。 */
private class FinalizeFinish(
    private val rec: LiveRecDTO,
    private val lastSeq: Int,
    private val force: Ref.BooleanRef,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<LiveRecDTO> =
        runCatching { RecordingApi.finish(rec.id, lastSeq, force.element) }
}
