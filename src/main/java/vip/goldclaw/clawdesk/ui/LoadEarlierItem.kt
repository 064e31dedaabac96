/*
 * Renders a centred, pill-shaped button at the head of a lazy list that asks the store for older
 * messages. Its label and whether it can be clicked are read from store.loadingEarlier and
 * store.streaming, so both follow those values as they change.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.AppStore

/** 列表首行"查看更早的消息"加载按钮。 */
@Composable
internal fun LazyItemScope.LoadEarlierItem(store: AppStore) {
    Box(
        Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The click is disabled while a load is running or a reply is streaming, so no request
        // starts in either state. Clip and background come before clickable, and padding comes
        // last, so the touch area and the ripple cover the whole padded pill.
        Text(
            if (store.loadingEarlier) "正在加载…" else "查看更早的消息",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.5.sp,
            modifier = Modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = !store.loadingEarlier && !store.streaming) { store.loadEarlierMessages() }
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}
