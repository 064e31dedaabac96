package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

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
    // Each pair is key then label; only the key is compared with selected and passed to onSelect,
    // and a click closes the menu before the callback runs.
    options.forEach { (key, label) ->
        DropdownMenuItem(
            text = { Text(label, fontWeight = if (key == selected) FontWeight.SemiBold else FontWeight.Normal) },
            onClick = { open.value = false; onSelect(key) },
            leadingIcon = dot?.let { { SettingsPickerDot(it, key) } },
            trailingIcon = if (key == selected) selectedIcon() else null,
        )
    }
}
