/*
 * Streams the content at uri into tmp and returns tmp's resulting length in bytes, with any
 * failure caught as a failed Result.
 */
package vip.goldclaw.clawdesk.recording

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope

/** 第一步：经 ContentResolver 把 uri 拷贝到临时文件，返回文件长度。 */
internal class ImportCopy(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val tmp: File,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Long> = runCatching {
        // use closes both streams even when copying throws; the copy uses a 65536-byte buffer.
        resolver.openInputStream(uri)?.use { ins -> FileOutputStream(tmp).use { outs -> ins.copyTo(outs, 65536) } }
            ?: error("打不开")
        tmp.length()
    }
}
