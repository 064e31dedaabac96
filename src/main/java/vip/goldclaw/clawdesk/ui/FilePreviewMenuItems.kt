/*
 * Builds a file preview's menu entries: save-to-gallery only for image files, then share and
 * open-elsewhere for every file. Each click first closes the menu, then runs its action. A failed
 * share or open writes a message into note.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import vip.goldclaw.clawdesk.PreviewFile

@Composable
internal fun ColumnScope.FilePreviewMenuItems(
    pf: PreviewFile,
    saveToGallery: (File, String) -> Unit,
    file: File,
    context: Context,
    menu: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    if (isImageFile(pf.name)) {
        // Keyed remember keeps one lambda across recompositions until saveToGallery, file or pf
        // changes.
        val onSave = remember(saveToGallery, file, pf) {
            {
                menu.value = false
                saveToGallery(file, pf.name)
            }
        }
        DropdownMenuItem(text = { Text("保存到相册") }, onClick = onSave)
    }
    val onShare = remember(context, file, pf) {
        {
            menu.value = false
            // A false result from shareFile sets a note that no installed app can receive the
            // file.
            if (!shareFile(context, file, pf.mime)) note.value = "这台手机上没有可以接收文件的应用"
        }
    }
    DropdownMenuItem(
        text = { Text("转发") },
        onClick = onShare,
    )
    val onOpen = remember(context, file, pf) { {
        menu.value = false
        if (!openFile(context, file, pf.mime)) note.value = "这台手机上没有能打开这种文件的应用"
    } }
    DropdownMenuItem(text = { Text("用其他应用打开") }, onClick = onOpen)
}
