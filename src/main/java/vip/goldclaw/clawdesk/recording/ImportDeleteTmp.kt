/*
 * Deletes the temporary file and returns File.delete's Boolean, false when nothing was removed.
 */
package vip.goldclaw.clawdesk.recording

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ImportDeleteTmp(private val tmp: File) {
    suspend operator fun invoke(scope: CoroutineScope) = tmp.delete()
}
