/*
 * Lists the files for one transfer direction: the outbound area when outputs is true, the inbound
 * area otherwise. With no folder open it shows a grid of type folders; once the store holds an
 * open folder it shows that folder's files as rows grouped by month. Each composition reads the
 * file list, errors, loading flag, open folder, selection and delete progress from AppStore.
 * Opening a file starts a coroutine that downloads it into a cache and passes the result to
 * store.preview. Rows open on tap, enter selection on long press and delete on swipe, and a bottom
 * bar deletes the checked files of the current folder.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.PreviewFile
import vip.goldclaw.clawdesk.net.Api
import java.io.File

// 产物(AI 交给我的文件)与我的文件(我发给 AI 的文件):先按类型分文件夹,点进文件夹按月分段列出。
// 文件夹内可选择多项删除,也可左滑删除单个;点开下载后进预览。

/** The folder a file lands in, by extension and then category. */
internal val Api.RemoteFile.folder: FileFolder get() = FileFolder.classify(name, category)

/** Files newest first, grouped into month sections ("2026年12月"); files without a readable date go last under "更早". */
internal fun fileSections(files: List<Api.RemoteFile>): List<FileSection> =
    files.sortedByDescending { it.createdAt.orEmpty() }
        .groupBy { f -> f.createdAt?.let { Regex("""^(\d{4})-(\d{2})""").find(it) }?.groupValues }
        .map { (ym, group) ->
            if (ym == null) FileSection("older", "更早", group)
            else FileSection("${ym[1]}-${ym[2]}", "${ym[1]}年${ym[2].toInt()}月", group)
        }
        .sortedWith(compareBy<FileSection> { it.key == "older" }.thenByDescending { it.key })

/** Downloads the file into the chat cache (once) and returns what the preview needs. */
internal suspend fun fetchForPreview(context: Context, file: Api.RemoteFile, area: String): PreviewFile = withContext(Dispatchers.IO) {
    val target = cacheTarget(context, file.name, file.id)
    // An existing target with nonzero length is reused without downloading again. A zero-length
    // target counts as missing and is fetched again.
    if (!target.exists() || target.length() == 0L) {
        // The download goes into a sibling .part file, so an interrupted download never leaves a
        // partial file under the target name, which the length check above would otherwise accept.
        val tmp = File(target.parentFile, target.name + ".part")
        Api.downloadFile(file.id, area, tmp)
        // When renameTo returns false, the bytes are copied over the target and the temporary file
        // is removed, so the target still ends up holding the download.
        if (!tmp.renameTo(target)) { tmp.copyTo(target, overwrite = true); tmp.delete() }
    }
    // The preview gets the local cache path plus chatPreviewPath(file.id), and the name and MIME
    // type from the server record.
    PreviewFile(file.name, target.path, file.mimeType, chatPreviewPath(file.id))
}

/**
 * Sizes are cut down by integer division: 500 gives "500 B", 1536 gives "1 KB" and 1,572,864 gives
 * "1.5 MB". Null gives an empty string, which FileLine drops from its meta text.
 */
private fun sizeText(bytes: Long?): String = when {
    bytes == null -> ""
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
}

/**
 * Everything shown is recomputed from store state on each recomposition. Only busy and openError
 * live in this screen; they are handed to fetchPreviewAndOpen together with the store.preview
 * setter.
 */
@Composable
fun FilesScreen(store: AppStore, outputs: Boolean) {
    val c = Claw.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // area is also passed to the download, delete and thumbnail calls, so every action on a file
    // targets the same side that listed it.
    val area = if (outputs) "outbound" else "inbound"
    val files = if (outputs) store.outputs else store.inboundFiles
    val busy = remember { mutableStateOf(false) }
    val openError = remember { mutableStateOf<String?>(null) }
    // Keyed on area, so switching between the two lists triggers one refresh per switch rather
    // than one per recomposition.
    LaunchedEffect(area) { store.refreshFiles(area) }

    // createdAt values are compared as strings, and a missing createdAt compares as empty, so
    // those files go last. counts maps each folder to its number of files; a folder absent from
    // the map has none.
    val sorted = files.sortedByDescending { it.createdAt.orEmpty() }
    val counts = sorted.groupingBy { it.folder }.eachCount()
    val open: (Api.RemoteFile) -> Unit = { f ->
        if (!busy.value) {
            // busy is set before the coroutine launches, so any tap arriving before it is cleared
            // fails the check above, and only one file is opened at a time.
            busy.value = true
            openError.value = null
            scope.launch { fetchPreviewAndOpen(context, f, area, { store.preview = it }, busy, openError) }
        }
    }
    Column(Modifier.fillMaxSize()) {
        (store.filesError ?: openError.value)?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = c.badge, fontSize = 13.sp) }
        // filesDeleteProgress is a done/total pair while a deletion runs and null otherwise. The
        // delete button below is also disabled while it is non-null.
        store.filesDeleteProgress?.let { (done, total) -> Text("正在删除 $done/$total…", Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = c.ink3, fontSize = 13.sp) }
        if (busy.value) Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            ClawSpinner(size = 14.dp); Spacer(Modifier.width(8.dp)); Text("正在打开…", color = c.ink3, fontSize = 13.sp)
        }
        // A null filesFolder shows the folder grid; any folder value switches to the
        // month-sectioned list for that folder.
        val folder = store.filesFolder
        if (folder == null) {
            // When the list is empty, a spinner shows while loading is still running and the
            // empty-state message shows once it has finished.
            if (files.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (store.filesLoading) ClawSpinner()
                    else Text(if (outputs) "还没有产物。让 AI 做个表格或文档,就会出现在这里。" else "还没有文件。聊天里发出的文件会出现在这里。", Modifier.padding(32.dp), color = c.ink3, fontSize = 14.sp)
                }
            } else {
                // ALL first, then each typed folder that holds a file.
                val folders = listOf(FileFolder.ALL) + FileFolder.entries.filter { it != FileFolder.ALL && (counts[it] ?: 0) > 0 }
                // Tapping a tile stores the folder through store.openFolder, and the next
                // composition takes the else branch below.
                val tile = FolderGridFolderItem(folders, sorted.map { it.folder }, counts) { store.openFolder(it) }
                val caption = FolderGridCaption("共 ${sorted.size} 个文件")
                // The grid has two fixed columns. The caption item spans the full line, and each
                // folder tile takes one cell.
                LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item(key = "caption", span = { GridItemSpan(maxLineSpan) }) { caption(this) }
                    // The key function is given each folder's name, so a tile keeps its identity
                    // when other folders appear or vanish as their counts reach zero.
                    items(
                        folders.size,
                        key = FolderGridKey({ it.name }, folders),
                        span = FolderGridSpan({ _, _ -> GridItemSpan(1) }, folders),
                        contentType = FolderGridContentType(FolderGridNoKey, folders),
                    ) { tile(this, it) }
                }
            }
        } else {
            // ALL keeps every file. Any other folder keeps only the files that FileFolder.classify
            // puts in it by name and category.
            val inFolder = if (folder == FileFolder.ALL) sorted else sorted.filter { it.folder == folder }
            // Inside a folder the files are regrouped by month. A createdAt that does not begin
            // with YYYY-MM lands in the trailing "更早" section.
            val sections = fileSections(inFolder)
            // row builds the content for one section's list. Rows whose id is in filesDeleting are
            // drawn at 40% opacity until the store drops them. A long press turns selection on and
            // checks the pressed file in one step.
            val row = { list: List<Api.RemoteFile> ->
                FolderContentItem(
                    list,
                    dim = { f -> if (f.id in store.filesDeleting) Modifier.alpha(0.4f) else Modifier },
                    selecting = store.filesSelecting,
                    area = area,
                    onOpen = open,
                    selected = store.filesSelected,
                    onToggle = { store.toggleSelect(it) },
                    onSwipeDelete = { store.deleteFiles(area, listOf(it)) },
                    onEnterSelect = { store.setSelecting(true); store.toggleSelect(it.id) },
                )
            }
            // weight(1f) gives the list only the leftover height, keeping the selection bar below
            // it on screen.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp)) {
                // Only an empty folder reaches this message, and fileSections then returns no
                // sections, so the message is the only item besides the bottom spacer.
                if (inFolder.isEmpty()) item { Text("这个文件夹是空的。", Modifier.padding(vertical = 40.dp), color = c.ink3, fontSize = 14.sp) }
                sections.forEach { section ->
                    item(key = "h:" + section.key) { Text(section.title, Modifier.padding(top = 14.dp, bottom = 4.dp), color = c.ink3, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                    val content = row(section.files)
                    // Header keys start with "h:" and row keys with "f:", so a section key can
                    // never equal a file key in the same lazy list.
                    items(section.files.size, key = { "f:" + section.files[it].id }) { content(this, it) }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
            if (store.filesSelecting) {
                // Only checked files inside the current folder count, so ids still selected from
                // another folder are neither counted nor deleted here.
                val chosen = inFolder.filter { it.id in store.filesSelected }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The second argument is true while any file here is unchecked, so the first
                    // press selects all of this folder's ids. Once all are checked it is false and
                    // the press clears them.
                    ClawSecondaryButton(onClick = { store.selectAll(inFolder.map { it.id }, chosen.size < inFolder.size) }) { Text(if (chosen.size < inFolder.size) "全选" else "全不选") }
                    // Selection mode ends as soon as the delete is started. The button stays
                    // disabled when nothing is chosen or while an earlier delete is still in
                    // progress.
                    ClawButton(onClick = { store.deleteFiles(area, chosen); store.setSelecting(false) }, Modifier.weight(1f), enabled = chosen.isNotEmpty() && store.filesDeleteProgress == null) {
                        Text(if (chosen.isEmpty()) "删除" else "删除 ${chosen.size} 项")
                    }
                }
            }
        }
    }
}

/** 文件夹方块:图标、名称、数量。 */
@Composable
internal fun FolderTile(folder: FileFolder, count: Int, onClick: () -> Unit) {
    val c = Claw.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.field).pressable(pressedScale = 0.96f, onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon sits on a 40 dp square filled with the folder tint at 15% alpha; FileThumb uses
        // the same wash behind its icon.
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(folder.tint.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Icon(folder.icon, contentDescription = null, tint = folder.tint)
        }
        Text(folder.title, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("$count 个", color = c.ink3, fontSize = 12.5.sp)
    }
}

/** 缩略图(媒体文件)或类型图标。 */
@Composable
private fun FileThumb(file: Api.RemoteFile, area: String) {
    val context = LocalContext.current
    val folder = file.folder
    val key = ThumbCache.key(area, file)
    // remember is keyed on the cache key, so when this slot shows another file it restarts from
    // that file's peeked bitmap instead of keeping the previous image.
    var thumb by remember(key) { mutableStateOf<ImageBitmap?>(ThumbCache.peek(key)) }
    // Loading runs only for media folders or files that carry a thumbnailPath; other files keep
    // the type icon. The null check skips the load when peek already returned a bitmap.
    if (folder.isMedia || file.thumbnailPath != null) LaunchedEffect(key) { if (thumb == null) thumb = ThumbCache.load(context, area, file) }
    Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(folder.tint.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
        // The value is copied to a local so the null check smart-casts it before it is passed to
        // Image.
        val t = thumb
        if (t != null) Image(t, contentDescription = null, modifier = Modifier.fillMaxSize().aspectRatio(1f), contentScale = ContentScale.Crop)
        else Icon(folder.icon, contentDescription = null, tint = folder.tint)
    }
}

@Composable
private fun FileLine(file: Api.RemoteFile, area: String, trailing: @Composable () -> Unit = {}) {
    val c = Claw.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        FileThumb(file, area)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(file.name, color = c.ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining, so a 2048-byte file with a date reads "2 KB
            // · <short date>", and a file with neither has no meta line at all.
            val meta = listOfNotNull(sizeText(file.sizeBytes).ifEmpty { null }, file.createdAt?.let { MailDate.short(it) }).joinToString(" · ")
            if (meta.isNotEmpty()) Text(meta, color = c.ink3, fontSize = 12.5.sp)
        }
        trailing()
    }
}

/** 选择模式下的一行:点一下勾选/取消。[enabled] 为 false 时不响应。 */
@Composable
internal fun FileRow(
    file: Api.RemoteFile,
    area: String,
    onOpen: (Api.RemoteFile) -> Unit,
    selecting: Boolean,
    enabled: Boolean,
    checked: Boolean,
    onToggle: (String) -> Unit,
) {
    // The whole row and the trailing checkbox both call onToggle in selection mode. Outside
    // selection mode the row opens the file, and enabled false turns off the press entirely.
    Box(Modifier.fillMaxWidth().pressable(enabled = enabled, pressedScale = 0.98f, onClick = { if (selecting) onToggle(file.id) else onOpen(file) })) {
        FileLine(file, area) { if (selecting) ClawCheck(checked) { onToggle(file.id) } }
    }
}

/** 普通模式下的一行:点开预览,长按进入选择。 */
@Composable
internal fun FolderRowContent(file: Api.RemoteFile, area: String, onOpen: (Api.RemoteFile) -> Unit, onEnterSelect: (Api.RemoteFile) -> Unit) {
    // The opaque ground background covers whatever is drawn behind the row. A long press hands the
    // file to onEnterSelect, and a tap opens it.
    Box(Modifier.fillMaxWidth().background(Claw.colors.ground).pressable(pressedScale = 0.98f, onLongClick = { onEnterSelect(file) }, onClick = { onOpen(file) })) {
        FileLine(file, area)
    }
}

/** 左滑露出红底删除;滑到底即删除。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SwipeToDeleteRow(file: Api.RemoteFile, onDelete: (Api.RemoteFile) -> Unit, content: @Composable () -> Unit) {
    // The callback always returns false, so the box never settles in the dismissed state. A full
    // end-to-start swipe only calls onDelete, and the row stays until the store removes the file.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { value ->
        if (value == SwipeToDismissBoxValue.EndToStart) onDelete(file)
        // The row springs back; it leaves the list once the delete has gone through.
        false
    })
    // Start-to-end dismissal is switched off, so only the direction checked above can reach the
    // callback; the red badge-colored backdrop with the trash icon shows while the row is dragged.
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(Modifier.fillMaxSize().background(Claw.colors.badge).padding(horizontal = 20.dp), contentAlignment = Alignment.CenterEnd) {
                Icon(Icons.Filled.Delete, contentDescription = "删除", tint = androidx.compose.ui.graphics.Color.White)
            }
        },
    ) { content() }
}
