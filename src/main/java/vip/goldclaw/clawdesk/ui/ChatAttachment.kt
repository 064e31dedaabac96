/*
 * Shows chat attachments: images are drawn inline with save and share chips, and other files
 * appear as tappable cards. Both paths get their bytes through cache(), which reuses a file named
 * after the fileId under the app cache "chat" directory or downloads it through
 * downloadAtomically. Tapping either kind passes a PreviewFile to onOpen, holding the local path
 * and the server preview path. The card reads the size of a cached copy without downloading, so
 * the size appears only after the file has been fetched once.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * 聊天里的附件——按类型分流。
 * 图片直接铺开渲染，点开看大图。
 * 其它文件显示为卡片：左侧按扩展名显示短类型标签（如 PDF / DOCX），
 * 附带大小（异步加载）与发出时间。
 */
@Composable
internal fun ChatAttachment(
    name: String,
    fileId: String,
    timeMillis: Long? = null,
    onOpen: (PreviewFile) -> Unit,
) {
    // Only isImageFile(name) decides the branch, so the form of the file name picks the rendering
    // and fileId plays no part.
    if (isImageFile(name)) InlineImage(name, fileId, onOpen) else FileCard(name, fileId, timeMillis, onOpen)
}

/** 附件的预览地址。 */
internal fun chatPreviewPath(fileId: String) = "/api/files/${URLEncoder.encode(fileId, "UTF-8")}/preview.pdf"

/** 附件的本地缓存路径，按 fileId 寻址。 */
internal fun cacheTarget(context: Context, name: String, fileId: String): File {
    // mkdirs runs on every lookup, so the directory exists before the first download; it has no
    // effect when the directory is already there.
    val dir = File(context.cacheDir, "chat").apply { mkdirs() }
    // Only the first 24 characters of fileId are used, and slashes in both parts become
    // underscores so the result is one file inside the chat directory; for example fileId "x/y"
    // with name "a.pdf" gives "x_y-a.pdf".
    return File(dir, "${fileId.take(24).replace('/', '_')}-${name.replace('/', '_')}")
}

/** 取缓存里的附件；没有或是空文件就先下载。 */
internal suspend fun cache(context: Context, name: String, fileId: String): File = withContext(Dispatchers.IO) {
    val target = cacheTarget(context, name, fileId)
    // A zero-length file counts as missing, so an empty leftover is downloaded again;
    // Api.downloadFile writes into the temporary file that downloadAtomically hands it.
    if (!target.exists() || target.length() == 0L) target.downloadAtomically { Api.downloadFile(fileId, null, it) }
    target
}

/** 图片直接画进对话流。 */
@Composable
private fun InlineImage(name: String, fileId: String, onOpen: (PreviewFile) -> Unit) {
    val context = LocalContext.current

    // Every state here is keyed on fileId, so it all resets when this composable is reused for a
    // different attachment.
    var bitmap by remember(fileId) { mutableStateOf<ImageBitmap?>(null) }
    var path by remember(fileId) { mutableStateOf<String?>(null) }
    var error by remember(fileId) { mutableStateOf<String?>(null) }
    var saved by remember(fileId) { mutableStateOf(false) }
    var saving by remember(fileId) { mutableStateOf(false) }
    var saveHint by remember(fileId) { mutableStateOf<String?>(null) }
    // The callback clears saving and records the outcome; a failed save leaves the chip enabled
    // for another try and shows a hint below the image.
    val saveToGallery = rememberGallerySaver { ok: Boolean ->
        saving = false
        saved = ok
        saveHint = if (ok) null else "没存进相册(没有相册权限或空间不足)"
    }

    // Runs once per fileId, and both the download and the decode happen on the IO dispatcher. path
    // is set even when decoding returns null, but in that case the error text is shown instead of
    // the image.
    LaunchedEffect(fileId) {
        runCatching {
            val file = cache(context, name, fileId)
            file to withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.path) }
        }.onSuccess { (file, decoded) ->
            path = file.path
            if (decoded == null) error = "这张图解不开" else bitmap = decoded.asImageBitmap()
        }.onFailure { error = (it as? ApiError)?.message ?: "图片下载失败" }
    }

    Box(Modifier.padding(top = 8.dp)) {
        // Branch order matters: an error takes precedence over the spinner, and the spinner shows
        // while no bitmap exists.
        when {
            error != null -> Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Text("🖼 $name · ${error!!}", modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            bitmap == null -> Box(
                Modifier.fillMaxWidth(0.7f).height(160.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) { ClawSpinner(Modifier.size(20.dp)) }
            else -> {
                Box(Modifier.fillMaxWidth(0.82f)) {
                    Image(
                        bitmap = bitmap!!, contentDescription = name,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).clip(RoundedCornerShape(20.dp))
                            .clickable { path?.let { onOpen(PreviewFile(name, it, null, chatPreviewPath(fileId))) } },
                        contentScale = ContentScale.FillWidth,
                    )
                    val file = path?.let { File(it) }
                    // 保存与分享常驻在图上
                    if (file != null) Row(
                        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.5.dp),
                    ) {
                        // The chip is disabled while a save is running and after a successful
                        // save, so repeated taps do not start overlapping saves.
                        ImageChip(if (saved) "已保存" else "保存", if (saved) Icons.Filled.Check else Icons.Filled.Download, enabled = !saved && !saving) {
                            saving = true; saveToGallery(file, name)
                        }
                        Spacer(Modifier.weight(1f))
                        ImageChip("分享", Icons.Outlined.Share) {
                            // A false result from shareFile is reported on the same hint line that
                            // save failures use.
                            if (!shareFile(context, file, null)) saveHint = "这台手机上没有可以接收图片的应用"
                        }
                    }
                }
            }
        }
    }
    // The hint sits below the image box rather than inside it, so it shows in every state of that
    // box.
    saveHint?.let { Text(it, modifier = Modifier.padding(start = 4.dp, top = 4.dp), color = badgeColor(), fontSize = 12.sp) }
}

/** 角标浮在图上：半透明深底白字。 */
@Composable
private fun ImageChip(label: String, icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        // 点击区域至少 48dp 高
        Modifier.heightIn(min = 48.dp).pressable(enabled, true, label = label, onClick = onClick).padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .border(0.5.dp, Color.White.copy(alpha = 0.18f), CircleShape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = Color.White)
            Spacer(Modifier.width(5.dp))
            Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun FileCard(name: String, fileId: String, timeMillis: Long?, onOpen: (PreviewFile) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While true, this blocks further taps until the download finishes.
    val loading = remember(fileId) { mutableStateOf(false) }
    val error = remember(fileId) { mutableStateOf<String?>(null) }

    val fileSize = remember(fileId) { mutableStateOf<Long?>(null) }
    // 大小异步取一次，取不到就先不显示
    LaunchedEffect(fileId) { fileSize.value = withContext(Dispatchers.IO) { cacheTarget(context, name, fileId).length().takeIf { it > 0L } } }
    // The label is the extension in upper case, cut to 4 characters: "report.docx" gives "DOCX",
    // "x.markdown" gives "MARK", and a name with no dot gives "FILE".
    val type = name.substringAfterLast('.', "").uppercase().take(4).ifEmpty { "FILE" }
    // For example, 12700 bytes plus a time gives "12.4 KB · " followed by the short time; with
    // neither value, the prompt text is shown.
    val meta = listOfNotNull(
        fileSize.value?.let(::humanSize),
        timeMillis?.let { shortTime(Instant.ofEpochMilli(it).toString()) },
    ).joinToString(" · ").ifEmpty { "点一下打开" }

    val shape = RoundedCornerShape(13.dp)
    val cs = MaterialTheme.colorScheme
    Column(Modifier.padding(top = 4.dp).fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(cs.surfaceVariant.copy(alpha = 0.7f))
                .border(1.dp, cs.outline, shape)
                .clickable(enabled = !loading.value) {
                    // Clearing the old error first means a retry does not keep showing the
                    // previous message.
                    loading.value = true; error.value = null
                    scope.launch {
                        runCatching { cache(context, name, fileId) }
                            .onSuccess {
                                // Updates the size after a download, because the LaunchedEffect
                                // above reads it only once per fileId.
                                fileSize.value = it.length()
                                onOpen(PreviewFile(name, it.path, null, chatPreviewPath(fileId)))
                            }
                            .onFailure { error.value = it.message }
                        // Runs after either outcome, so the card becomes tappable again even after
                        // a failure.
                        loading.value = false
                    }
                }
                .padding(horizontal = 11.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).background(cs.outline), contentAlignment = Alignment.Center) {
                Text(type, color = cs.onSurfaceVariant, fontSize = 10.5.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                Text(name, color = cs.onSurface, fontSize = 15.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(meta, modifier = Modifier.padding(top = 2.dp), color = ink3(), fontSize = 12.5.sp, maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            if (loading.value) ClawSpinner(modifier = Modifier.size(18.dp)) else Text("›", fontSize = 18.sp, color = ink3())
        }
        DeliveryChecks(fileId)
        error.value?.let { Text(it, modifier = Modifier.padding(start = 4.dp, top = 4.dp), color = cs.error, fontSize = 12.sp) }
    }
}

/** 先下载到同目录的临时文件，成功后换名到位；失败时删掉临时文件，目标保持原样。 */
internal fun File.downloadAtomically(fetch: (File) -> Unit) {
    // The temporary file sits in the same directory as the target, with a leading dot and a .part
    // suffix, so the rename stays inside one directory.
    val tmp = File(parentFile, ".$name.part")
    try {
        fetch(tmp)
        // renameTo can return false; the fallback copies over the target with overwrite and then
        // removes the temporary file.
        if (!tmp.renameTo(this)) {
            tmp.copyTo(this, overwrite = true)
            tmp.delete()
        }
    } catch (e: Throwable) {
        tmp.delete()
        throw e
    }
}

/** 文件大小的可读写法：532 B、12.4 KB、3.1 MB。 */
internal fun humanSize(bytes: Long): String = when {
    // Units step by 1024. For example, 12700 bytes is 12700 / 1024 = 12.40, giving "12.4 KB".
    // format uses the default locale, so the decimal separator can be a comma.
    bytes < 1024 -> "$bytes B"
    bytes < 1024L * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    else -> "%.1f GB".format(bytes / 1024.0 / 1024.0 / 1024.0)
}
