/*
 * Shows a read-only list of reminders that `Api.reminders()` returns, fetched on the IO
 * dispatcher, with pull-to-refresh. `RemindersScreen` keeps four pieces of Compose state: `items`,
 * `unavailable`, `error` and `refreshing`. `load()` fills them once when the screen first appears
 * and again on each pull. The `LazyColumn` then picks exactly one of five views in a fixed order:
 * loading, unavailable, error, empty, or the list with a header, rows and a footer hint. Each row
 * is built by `ReminderRow` from `reminderDeliveryText` and `ReminderPill`, while `ReminderNote`
 * draws the centered icon-and-text card for the unavailable and empty views.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * 定时提醒 — 只读列表。改/删在聊天里让 agent 做;这里不放编辑控件。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemindersScreen() {
    val c = Claw.colors
    // A null `items` means no load has succeeded yet, while an empty list means a load succeeded
    // with no reminders; the `when` below treats these two cases differently.
    var items by remember { mutableStateOf<List<Api.Reminder>?>(null) }
    // Holds the second value of the pair from `Api.reminders()`; while it is non-null it wins over
    // both the list and any error.
    var unavailable by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // On success this replaces both `items` and `unavailable` and clears `error`; on failure it
    // only sets `error`, so a failed refresh leaves the last list and the last unavailable note as
    // they were.
    suspend fun load() {
        // Any exception is caught here, and only an `ApiError` supplies its own message; every
        // other failure falls back to the fixed text.
        runCatching { withContext(Dispatchers.IO) { Api.reminders() } }
            .onSuccess { (list, unav) ->
                items = list
                unavailable = unav
                error = null
            }.onFailure { error = (it as? ApiError)?.message ?: "读取提醒失败" }
    }

    // The `Unit` key makes this first load run once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            scope.launch {
                // `load()` catches its own failures through `runCatching`, so this line still runs
                // and hides the indicator after both outcomes.
                load()
                refreshing = false
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            // Branch order decides what shows. If the first load fails, `items` is null and
            // `error` is set, so the flow skips the loading branch and lands on the error text. If
            // a later refresh fails while the list is non-empty, the error branch is skipped and
            // the old list stays on screen.
            when {
                items == null && error == null -> item { Loading() }
                // Because this is checked before `error`, it hides any error text until a
                // successful load sets it back to null.
                unavailable != null -> item {
                    ReminderNote(
                        "现在读不到提醒:$unavailable。管家醒着的时候再来看。",
                        Icons.Outlined.Bedtime,
                    )
                }
                error != null && items.isNullOrEmpty() -> item {
                    Text(
                        error!!,
                        Modifier.padding(vertical = 24.dp),
                        color = badgeColor(),
                        fontSize = 14.sp,
                    )
                }
                // Reaching this branch means `items` is a non-null empty list: null with no error
                // was handled by the loading branch, and null with an error by the branch above.
                items.isNullOrEmpty() -> item {
                    ReminderNote(
                        "还没有定时提醒。跟管家说「每天早上 9 点提醒我看新闻」就有了。",
                        Icons.Outlined.NotificationsNone,
                    )
                }
                else -> {
                    // This `!!` cannot fail, because every null case of `items` was handled by an
                    // earlier branch.
                    val list = items!!
                    // With 5 reminders and 3 enabled, the header reads "共 5 条 · 3 条启用中"; with all
                    // 5 enabled it reads only "共 5 条".
                    val active = list.count { it.enabled }
                    item {
                        Text(
                            if (active == list.size) "共 ${list.size} 条"
                            else "共 ${list.size} 条 · $active 条启用中",
                            Modifier.padding(top = 12.dp, bottom = 4.dp),
                            color = c.ink3,
                            fontSize = 13.sp,
                        )
                    }
                    // Keying by `id` keeps each row's identity across refreshes. `LazyColumn`
                    // rejects duplicate keys, so ids must be unique within the list.
                    itemsIndexed(list, key = { _, r -> r.id }) { i, r ->
                        ReminderRow(r)
                        // Dividers go only between rows: with 3 rows, indexes 0 and 1 get one and
                        // the last row does not.
                        if (i < list.size - 1) HorizontalDivider(thickness = 0.5.dp, color = c.hair)
                    }
                    item {
                        Text(
                            "要改时间或删掉,直接在聊天里说,比如「把喝水提醒改成每 3 小时」。",
                            Modifier.padding(top = 18.dp, bottom = 30.dp),
                            color = c.ink3,
                            fontSize = 12.5.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Loading() {
    Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.TopCenter) { ClawSpinner() }
}

/** delivery 投递渠道的中文称呼;"none" / 空 → null(不显示)。 */
fun reminderDeliveryText(delivery: String): String? = when (delivery) {
    "", "none" -> null
    "app" -> "发到 App"
    "wechat" -> "发到微信"
    "telegram" -> "发到 Telegram"
    "feishu" -> "发到飞书"
    "wecom" -> "发到企业微信"
    else -> "发到 $delivery"
}

/** 空 / 异常态说明卡。 */
@Composable
private fun ReminderNote(text: String, icon: ImageVector) {
    val c = Claw.colors
    // The 60 dp top padding drops the card well below the top of the otherwise empty list.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 60.dp, end = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(32.dp), tint = c.ink3)
        Spacer(Modifier.height(10.dp))
        Text(text, color = c.ink3, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
    }
}

/** 一条提醒:名字 + 「一次」「已停用」药片 → 内容摘要 → 日历/循环图标 + 计划列 → 上次失败警告。 */
@Composable
private fun ReminderRow(r: Api.Reminder) {
    val c = Claw.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // 标题行:名字 + 药片(一次 / 已停用)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name and the "一次" pill share this weighted inner row, so the "已停用" pill stays
            // pinned at the right edge and a long name is ellipsized first.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    r.name,
                    Modifier.weight(1f),
                    color = if (r.enabled) c.ink else c.ink3,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (r.oneShot) {
                    Spacer(Modifier.width(8.dp))
                    ReminderPill("一次")
                }
            }
            if (!r.enabled) {
                Spacer(Modifier.width(6.dp))
                ReminderPill("已停用")
            }
        }
        // The content is skipped when it is empty or just repeats the name, so it only shows when
        // it adds something.
        if (r.content.isNotEmpty() && r.content != r.name) {
            Text(
                r.content,
                color = if (r.enabled) c.ink2 else c.ink3,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                maxLines = 3,
            )
        }
        // 计划列:日历/循环图标 + 计划摘要 + 投递渠道 [+ 下次]
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            // A calendar icon marks a one-shot reminder and a repeat icon marks a recurring one.
            Icon(
                if (r.oneShot) Icons.Outlined.CalendarToday else Icons.Outlined.Repeat,
                null,
                Modifier.size(13.dp),
                tint = c.ink3,
            )
            Spacer(Modifier.width(6.dp))
            // The fallback runs in order: `scheduleText`, then `scheduleExpr`, then a dash.
            // `ifEmpty` only fires on an empty string, so an empty `scheduleText` with a null
            // `scheduleExpr` yields "—".
            val schedule = r.scheduleText.ifEmpty { r.scheduleExpr ?: "—" }
            // `listOfNotNull` drops the delivery part when `reminderDeliveryText` returns null.
            // With delivery "wechat" the line reads "<schedule> · 发到微信"; with delivery "none" or
            // "" it reads just the schedule.
            val segs = listOfNotNull(schedule, reminderDeliveryText(r.delivery))
            Text(
                segs.joinToString(" · "),
                Modifier.weight(1f),
                color = c.ink3,
                fontSize = 12.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The next-run time appears only for enabled reminders that have a `nextRunAt`, and it
            // is formatted by `upcomingTime`.
            if (r.enabled && r.nextRunAt != null) {
                Spacer(Modifier.width(6.dp))
                Text("下次 ${upcomingTime(r.nextRunAt)}", color = c.ink3, fontSize = 12.5.sp, maxLines = 1)
            }
        }
        // 上次失败警告
        if (r.lastStatus == "error") {
            // This row shows only when `lastStatus` is exactly "error".
            Row(Modifier, verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Filled.Warning,
                    null,
                    Modifier.padding(top = 2.dp).size(12.dp),
                    tint = badgeColor(),
                )
                Spacer(Modifier.width(5.dp))
                // A non-null `lastError` is appended after a colon; a null `lastError` leaves just
                // "上次执行失败".
                Text(
                    "上次执行失败${r.lastError?.let { ":$it" } ?: ""}",
                    color = badgeColor(),
                    fontSize = 12.5.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun ReminderPill(text: String) {
    val c = Claw.colors
    // `background` comes before `padding`, so the filled circle shape covers the padded area and
    // gives the text rounded pill ends.
    Text(
        text,
        Modifier
            .background(c.fill, CircleShape)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = c.ink3,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}
