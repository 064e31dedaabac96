/*
 * Downloads a PDF preview of an office document into a temp file under the cache's preview folder.
 * The file is returned only if it opens with at least one page.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.net.Api

internal suspend fun downloadOfficeFile(
    original: File,
    context: Context,
    temporary: Ref.ObjectRef<File?>,
    pf: PreviewFile,
): File {
    // 40 MB limit
    require(original.length() <= 41943040L) { "文件超过40MB，请用其他应用打开原文件" }
    val dir = File(context.cacheDir, "preview").apply { mkdirs() }
    val tmp = File.createTempFile("office-preview-", ".pdf", dir)
    // Storing tmp in temporary before downloading lets the Ref's holder reach the file if a later
    // step throws.
    temporary.element = tmp
    Api.downloadOfficePreview(pf.previewPath!!, tmp)
    ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
        PdfRenderer(pfd).use { renderer -> require(renderer.pageCount > 0) { "无有效预览页面" } }
    }
    // Cancellation during the check throws here instead of returning the file.
    currentCoroutineContext().ensureActive()
    return tmp
}
