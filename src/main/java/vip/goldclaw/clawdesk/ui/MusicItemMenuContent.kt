/*
 * Builds the overflow menu for one music task: three fixed entries (generate from this version,
 * toggle favorite, edit title), then one entry for each device. Every click first calls
 * setMoreMenuOpen with moreMenu and false. It then either writes the shared form or rename state
 * directly, or hands a suspend action to musicScreenAction along with scope and error. Content
 * needs a ColumnScope receiver, so it must be called inside a column such as a dropdown menu's.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MusicItemMenuContent(
    private val moreMenu: MutableState<Boolean>,
    private val id: String,
    private val name: String,
    private val task: JSONObject,
    private val scope: CoroutineScope,
    private val parent: MutableState<String?>,
    private val title: MutableState<String>,
    private val caption: MutableState<String>,
    private val lyrics: MutableState<String>,
    private val kind: MutableState<String>,
    private val reference: MutableState<String?>,
    private val devices: MutableState<List<JSONObject>>,
    private val tasks: MutableState<List<JSONObject>>,
    private val next: MutableState<Int?>,
    private val error: MutableState<String?>,
    private val renameTarget: MutableState<JSONObject?>,
    private val renameText: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { Text("以此版本生成") },
            onClick =
                remember(moreMenu, id, name, task) {
                    {
                        setMoreMenuOpen(moreMenu, false)
                        // Runs directly on the click, with no coroutine scope or
                        // musicScreenAction, unlike the favorite and device entries.
                        startNewVersion(id, name, task, parent, title, caption, lyrics, kind, reference)
                    }
                },
            leadingIcon = {
                Icon(Icons.Filled.Refresh, null)
            },
        )
        // optBoolean returns false when the key is missing or not a boolean, so such a task shows
        // the 收藏 label with a StarBorder icon.
        val favorite = task.optBoolean("favorite")
        DropdownMenuItem(
            text = { Text(if (favorite) "取消收藏" else "收藏") },
            onClick =
                remember(moreMenu, scope, id, favorite) {
                    {
                        setMoreMenuOpen(moreMenu, false)
                        musicScreenAction(scope, error, favoriteToggle(id, favorite, devices, tasks, next))
                    }
                },
            leadingIcon = {
                Icon(if (favorite) Icons.Filled.Star else Icons.Filled.StarBorder, null)
            },
        )
        DropdownMenuItem(
            text = { Text("编辑标题") },
            onClick =
                remember(moreMenu, task, name) {
                    {
                        setMoreMenuOpen(moreMenu, false)
                        // Only sets state: this task becomes the rename target and the text starts
                        // as name, with no request made here.
                        setRenameTarget(renameTarget, task)
                        setRenameText(renameText, name)
                    }
                },
            leadingIcon = {
                Icon(Icons.Filled.Edit, null)
            },
        )
        // The divider is drawn only when at least one device exists, so nothing trails the edit
        // entry otherwise.
        if (devicesOf(devices).isNotEmpty()) HorizontalDivider()
        // index is passed to deviceText for the label, and each click lambda is remembered again
        // whenever its device changes.
        devicesOf(devices).forEachIndexed { index, device ->
            DropdownMenuItem(
                text = { Text(deviceText(device, index)) },
                onClick =
                    remember(moreMenu, scope, id, device) {
                        {
                            setMoreMenuOpen(moreMenu, false)
                            musicScreenAction(scope, error, deviceAction(id, device))
                        }
                    },
                leadingIcon = {
                    Icon(Icons.Filled.Cast, null)
                },
            )
        }
    }
}
