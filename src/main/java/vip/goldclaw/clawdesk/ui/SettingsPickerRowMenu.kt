/*
 * Renders one dropdown item per key/label option of a settings picker, marking the selected option
 * by comparing each key with the selected key. The caller owns the open state, which every click
 * resets, and supplies both the optional per-key colour function for the dot and the selection
 * callback.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 设置页选择项下拉菜单的菜单项。传入 [dot] 时每项带前导状态点;
 * 选中项文字加粗,并在末端显示对勾。点击后先关闭菜单再回调 [onSelect]。
 */
@Composable
internal fun ColumnScope.SettingsPickerRowMenu(
    options: List<Pair<String, String>>, selected: String,
    dot: ((String) -> Color)?, onSelect: (String) -> Unit,
    open: MutableState<Boolean>,
) {
    // Selection is matched by key, not by label. With options ("a","A"),("b","B") and selected
    // "b", only the second item gets SemiBold text and the check. A selected key that is absent
    // from options marks nothing.
    options.forEach { (key, label) ->
        DropdownMenuItem(
            text = { Text(label, fontWeight = if (key == selected) FontWeight.SemiBold else FontWeight.Normal) },
            onClick = { open.value = false; onSelect(key) },
            leadingIcon = dot?.let { { SettingsPickerDot(it, key) } },
            trailingIcon = if (key == selected) selectedIcon() else null,
        )
    }
}

/** 选项前的状态色点（8dp 圆），颜色由 [dot] 按选项 key 给出。 */
@Composable
internal fun SettingsPickerDot(dot: (String) -> Color, key: String) {
    // The colour function is called with the key each time the dot composes.
    Box(Modifier.size(8.dp).clip(CircleShape).background(dot(key)))
}

/** 选中项末端的对勾。 */
internal fun selectedIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.Check, contentDescription = "已选", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
}
