/*
 * Downloads an attachment into cacheDir/mail on the IO dispatcher, returning the File or a failed
 * Result.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api

/** 下载附件原件到缓存目录,返回本地文件。IO 上执行。 */
internal suspend fun attachmentDownloadTask(
    context: Context,
    uid: Int,
    index: Int,
    attachment: Api.MailAttachment,
    folder: String?
): Result<File> = withContext(Dispatchers.IO) {
    runCatching {
        val dir = File(context.cacheDir, "mail").apply { mkdirs() }
        // For uid 7, index 2 and "a/b.pdf" the name is 7-2-a_b.pdf; replacing slashes keeps the
        // name to one path segment.
        val target = File(dir, "$uid-$index-" + attachment.filename.replace('/', '_'))
        Api.downloadMailAttachment(uid, index, folder ?: "inbox", target)
        target
    }
}
