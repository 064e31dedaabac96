/*
 * Draws the app's side drawer and the push container that hosts it. PushDrawer reads
 * PushDrawerState.progress on every frame: it keeps the drawer composed behind the main content,
 * shifts and shrinks that content toward the right, and closes the drawer when the dimmed content
 * is tapped. DrawerPanel fills the drawer from AppStore with a header, navigation rows, pinned
 * live pages, recent conversations, bottom buttons, and rename and delete dialogs. ThreadRow and
 * ThreadMenuRow render each conversation with its action menu, and threadTimeLabel turns its
 * last-activity time into a short label.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.PushPin as PushPinOutlined
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.vector.ImageVector

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlinx.coroutines.launch

import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.ChatTime
import vip.goldclaw.clawdesk.Route
import vip.goldclaw.clawdesk.cards.LivePageCenter
import vip.goldclaw.clawdesk.net.Api

// ── 抽屉推压 + 主区 ───────────────────────────────────

@Composable
fun rememberPushDrawerState(): PushDrawerState = remember { PushDrawerState() }

/** 抽屉开合时让主区被推开的容器 — 不浮在上，整体 translateX + scale。 */
@Composable
fun PushDrawer(
    state: PushDrawerState,
    drawer: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // This scope is tied to PushDrawer's composition. It runs state.close() when the scrim is
    // tapped, and pushDrawerGesture receives it for its own coroutines.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The platform touch slop is handed to pushDrawerGesture together with the edge width, so the
    // gesture code can tell a drag from a tap.
    val touchSlop = LocalViewConfiguration.current.touchSlop
        // 抽屉出现时主区被推走的像素跨度。
    val drawerWidthPx = remember { mutableFloatStateOf(1f) }
    // The 32dp edge band, in pixels, passed to the gesture handler. It is measured once per
    // composition of PushDrawer and does not track later layout changes.
    val edgeWidth = with(density) { 32.dp.toPx() }
    // BoxWithConstraints exposes the available width, which both sizes the drawer and sets the
    // push distance. The pointer handler sits on this outer box, so gestures over both the drawer
    // and the content reach it.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).pointerInput(Unit) {
            // Follows the finger; on release a fling or enough travel decides open or closed.
            awaitEachGesture { pushDrawerGesture(state, edgeWidth, touchSlop, scope, density, drawerWidthPx) }
        },
    ) {
        val maxWidthPx = constraints.maxWidth.toFloat()
        val clampFraction = 0.76f
        // The push distance is written after each successful composition and is 76% of the
        // container width. It is read inside graphicsLayer, so a new value only changes drawing.
        // Until the first SideEffect runs, it keeps its initial value of 1f.
        SideEffect { drawerWidthPx.floatValue = maxWidthPx * clampFraction }
        // This value is the corner radius of the pushed content at full progress. It scales down
        // linearly toward 0 as progress falls.
        val drag = with(density) { 24.dp.toPx() }
        val elevation = with(density) { 18.dp.toPx() }
        // The drawer's current open fraction. Every visual effect below is multiplied by it, so 0
        // leaves the content untouched and larger values push it further.
        val openEdgeDrawerWidthFraction = state.progress.value
        val drawerSlop = state
        // The drawer slot is 78% of the width while the content moves by 76%. At full progress the
        // content's left edge therefore lies over the drawer's right strip.
        Box(Modifier.width(maxWidth * 0.78f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            // The drawer is composed only while it is at least partly visible or marked open. At
            // rest it costs nothing, and any state remembered inside it is dropped once it leaves.
            if (openEdgeDrawerWidthFraction > 0f || drawerSlop.isOpen) drawer()
        }
        val dp = state
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                // Worked example on a 1080px-wide container at progress 0.5: the push distance is
                // 820.8px, so translationX is 410.4 and scaleX and scaleY are 0.965. The corner
                // radius is 12dp and the shadow elevation is 9dp.
                translationX = drawerWidthPx.floatValue * openEdgeDrawerWidthFraction
                scaleX = 1f - 0.07f * openEdgeDrawerWidthFraction
                scaleY = 1f - 0.07f * openEdgeDrawerWidthFraction
                // Rounded clipping and a black shadow apply only while pushed.
                if (openEdgeDrawerWidthFraction > 0f) {
                    shape = RoundedCornerShape(drag * openEdgeDrawerWidthFraction)
                    clip = true
                    shadowElevation = elevation * openEdgeDrawerWidthFraction
                    ambientShadowColor = Color.Black
                    spotShadowColor = Color.Black
                } else {
                    // When progress is 0, every layer property is reset to a plain unclipped
                    // rectangle, so the content draws exactly as without the drawer.
                    shape = RectangleShape
                    clip = false
                    shadowElevation = 0f
                }
            },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
            // The scrim is drawn over the content and its alpha scales with progress: 0.28 when
            // fully open and 0.14 at half. Because it catches all taps, the pushed content cannot
            // be used until the drawer closes.
            if (openEdgeDrawerWidthFraction > 0f) {
                // Passing a fresh interaction source with no indication means the scrim shows no
                // ripple when tapped.
                val source = remember { MutableInteractionSource() }
                val ripple = openEdgeDrawerWidthFraction
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.28f * ripple))
                        .clickable(source, null) { scope.launch { dp.close() } },
                )
            }
        }
        // While the drawer is closed, a 24dp by 200dp strip at the vertical center of the left
        // edge is excluded from system gestures. Swipes starting there reach this handler instead
        // of the system.
        if (!dp.isOpen) {
            Box(
                Modifier.align(Alignment.CenterStart).width(24.dp).height(200.dp).systemGestureExclusion(),
            )
        }
    }
}

// ── 抽屉 ────────────────────────────────────────────────

@Composable
fun DrawerPanel(store: AppStore, onPick: (String) -> Unit, onNew: () -> Unit, onRoute: (Route) -> Unit) {
    // DrawerPanel keeps no data of its own apart from the dialog targets. Everything comes from
    // AppStore, and every navigation or selection is reported upward through onPick, onNew and
    // onRoute.
    val mono = MaterialTheme.colorScheme
    val haptic = LocalHapticFeedback.current
    // 重命名 / 删除确认
    var renaming by remember { mutableStateOf<Api.Conversation?>(null) }
    var renameText by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<Api.Conversation?>(null) }

    // Rows are listed in a fixed group order: generated output and music, then files, the optional
    // brain page, reminders and mail, and finally skills and devices.
    fun topNavigationRows(): List<DrawerNav> {
        // A file count badge appears only when store.filesCounted is set and the count is above
        // zero. A zero or not-yet-counted list shows no number.
        val generationRoutes = listOf(
            DrawerNav(store.outputsTitle, Icons.Outlined.Description, Route.Outputs, store.outputs.size.takeIf { store.filesCounted && it > 0 }),
            DrawerNav("音乐", Icons.Outlined.MusicNote, Route.Music),
        )
        val libraryRoutes = listOf(
            DrawerNav("我的文件", Icons.Outlined.Inventory2, Route.MyFiles, store.inboundFiles.size.takeIf { store.filesCounted && it > 0 }),
        )
        // The brain row exists only when brainEnabled is set. Its badge is hidden when
        // brainPageCount is null or 0.
        val brainRoutes = if (store.brainEnabled) {
            listOf(DrawerNav("第二大脑", Icons.Outlined.Psychology, Route.Brain, store.brainPageCount?.takeIf { it > 0 }))
        } else {
            emptyList()
        }
        val signalRoutes = listOf(
            DrawerNav("提醒", Icons.Outlined.Alarm, Route.Reminders, store.activeReminderCount?.takeIf { it > 0 }),
            DrawerNav("邮箱", Icons.Outlined.MailOutline, Route.Mailbox),
        )
        val agentRoutes = listOf(
            DrawerNav("技能", Icons.Outlined.StarOutline, Route.Skills),
            DrawerNav("我的设备", Icons.Outlined.Devices, Route.Devices),
        )
        return generationRoutes + libraryRoutes + brainRoutes + signalRoutes + agentRoutes
    }

    val navItems = topNavigationRows()
    // Cases are checked in order, so an unnamed agent always shows the naming hint, even while
    // streaming. When none of the three conditions holds, no subtitle line is drawn at all.
    val subtitle = when {
        !store.agentNamed -> "还没起名 · 聊天里告诉它想叫什么就好"
        store.streaming -> "正在做重活"
        store.lastTurnDone -> "有 1 个产物"
        else -> null
    }
    Column(
        Modifier.fillMaxSize().background(mono.background).statusBarsPadding().navigationBarsPadding(),
    ) {
        Column(Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 8.dp)) {
            Text(
                store.agentName,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Spacer(Modifier.height(1.dp))
                Text(
                    subtitle,
                    color = ink3(),
                    fontSize = 12.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // weight(1f) lets the list take all the height left between the header and the bottom
        // buttons, so those buttons stay pinned while the list scrolls.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // LazyColumn keys must be unique. Each section uses its own prefix so a route, a live
            // page and a conversation can never share a key, but ids within one section must still
            // differ.
            items(navItems.size, key = { "nav-${navItems[it].route.name}" }) { i ->
                val d = navItems[i]
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Haptic feedback fires before the route callback, so the tap is felt even
                        // if the callback closes the drawer right away.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onRoute(d.route)
                    }.padding(horizontal = 22.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(d.icon, null, Modifier.size(20.dp), tint = mono.onSurface)
                    Spacer(Modifier.width(14.dp))
                    Text(
                        d.title,
                        Modifier.weight(1f),
                        color = mono.onSurface,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The count text is added only when the row carries a non-null count. The
                    // title's weight keeps the count pushed to the right edge.
                    d.count?.let { Text(it.toString(), color = mono.onSurfaceVariant, fontSize = 12.sp) }
                }
            }
            // The header and the rows of this section are added only when LivePageCenter.pinned
            // has entries, so an empty list leaves no trace.
            val pinned = LivePageCenter.pinned
            if (pinned.isNotEmpty()) {
                // Each pinned row's content comes from DrawerPinnedItemContent, which takes the
                // whole pinned list and a callback built from OpenLivePageAction. It is then
                // invoked with the lazy item scope and the row index.
                item(key = "pinned-header") {
                    Text(
                        "已固定",
                        modifier = Modifier.padding(start = 22.dp, top = 18.dp, end = 14.dp, bottom = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // A row opens its page in the sheet and offers 取消固定.
                items(pinned.size, key = { "live-${pinned[it].id}" }) { i ->
                    DrawerPinnedItemContent(pinned) { OpenLivePageAction(it)() }.invoke(this, i)
                }
            }
            // A header row that labels the conversation list below it.
            item(key = "recent-header") {
                Row(
                    Modifier.fillMaxWidth().padding(start = 22.dp, top = 16.dp, end = 14.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "最近",
                        modifier = Modifier.weight(1f),
                        color = ink3(),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(14.dp), tint = ink3())
                }
            }

            // Rows are indexed straight into store.conversations. They are keyed by conversation
            // id, so scroll position and remembered row state follow a conversation when the list
            // reorders.
            items(store.conversations.size, key = { "conv-${store.conversations[it].id}" }) { i ->
                val c = store.conversations[i]
                // Archive removes the conversation at once with the reason "archived". Delete only
                // records the target so the confirmation dialog below can ask first.
                ThreadRow(
                    c,
                    onClick = { onPick(c.id) },
                    onPin = TogglePinAction(store, c),
                    onRename = {
                        renameText = c.title
                        renaming = c
                    },
                    onArchive = { store.removeConversation(c.id, "archived") },
                    onDelete = { deleting = c },
                )
            }
            // A trailing spacer adds room after the last conversation so it is not flush against
            // the bottom buttons.
            item(key = "tail") { Spacer(Modifier.height(16.dp)) }
        }
        // 底部入口：新对话 + 设置
        Row(
            Modifier.padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // pressable provides the press scale and click handling before clipping. The button
            // then sizes to its content.
            Row(
                Modifier.pressable(pressedScale = 0.94f, label = "新对话") {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onNew()
                }.clip(CircleShape).background(mono.primary).padding(start = 20.dp, top = 11.dp, end = 20.dp, bottom = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.EditNote,
                    null,
                    Modifier.size(18.dp),
                    tint = mono.onPrimary,
                )
                Spacer(Modifier.width(7.dp))
                Text(
                    "新对话",
                    color = mono.onPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The settings button is a fixed 40dp circle. It routes to Route.Settings the same way
            // the navigation rows route.
            Box(
                Modifier.size(40.dp).pressable(pressedScale = 0.88f, label = "设置") {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onRoute(Route.Settings)
                }.clip(CircleShape).background(mono.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Settings,
                    "设置",
                    Modifier.size(20.dp),
                    tint = mono.onSurface,
                )
            }
        }
    }

    // 重命名
        val renameTitle = "重命名"
        val renameCancelText = "取消"
        val renameSaveText = "保存"
    // The dialog is shown while renaming holds a conversation. Save trims the text and renames
    // only if something remains, so a blank entry just closes the dialog and keeps the old title.
    renaming?.let { target ->
        ClawAlertDialog(
            onDismissRequest = { renaming = null },
            title = {
                Text(renameTitle, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            },
            text = {
                ClawTextField(
                    value = renameText,
                    onValueChange = {
                        renameText = it
                    },
                    placeholder = { Text("会话标题") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val t = renameText.trim()
                    if (t.isNotEmpty()) store.renameConversation(target.id, t)
                    renaming = null
                }) {
                    Text(renameSaveText)
                }
            },
            dismissButton = {
                TextButton({ renaming = null }) {
                    Text(renameCancelText)
                }
            },
        )
    }
    // 删除确认
        val deleteTitle = "删除这段会话?"
        val deleteText = "删除"
        val deleteCancel = "取消"
    // Confirming calls removeConversation with the reason "deleted", compared with "archived" for
    // the menu's archive action. Both confirm and dismiss clear deleting, which hides the dialog.
    deleting?.let { target ->
        ClawAlertDialog(
            onDismissRequest = { deleting = null },
            title = {
                Text(deleteTitle, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            },
            text = {
                Text("「${target.title}」将从最近列表移除,App 内无法恢复。只想收起来可以用「归档」。")
            },
            confirmButton = {
                TextButton(onClick = {
                    store.removeConversation(target.id, "deleted")
                    deleting = null
                }) {
                    // The confirm label uses badgeColor, the same tint ThreadMenuRow gives its
                    // delete entry.
                    Text(deleteText, color = badgeColor())
                }
            },
            dismissButton = {
                TextButton({ deleting = null }) {
                    Text(deleteCancel)
                }
            },
        )
    }
}

/** 线程行：点击打开，长按或更多按钮弹出操作菜单。 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun ThreadRow(
    c: Api.Conversation,
    onClick: () -> Unit,
    onPin: () -> Unit,
    onRename: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    var menuExpanded by remember { mutableStateOf(false) }
    // The time label is remembered with lastAt as its key, so it is recomputed only when that
    // value changes and not on every recomposition.
    val off = remember(c.lastAt) { threadTimeLabel(ChatTime.parse(c.lastAt)) }
    // Long press and the trailing more button both open the same menu. A plain tap opens the
    // conversation.
    Row(
        Modifier.fillMaxWidth().combinedClickable(
            onLongClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                menuExpanded = true
            },
            onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            },
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f).padding(start = 22.dp, top = 11.dp, bottom = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A small pin icon is shown before the title only for pinned conversations.
            if (c.pinned) {
                Icon(
                    Icons.Filled.PushPin,
                    "已置顶",
                    Modifier.size(12.dp),
                    tint = ink3(),
                )
                Spacer(Modifier.width(7.dp))
            }
            Text(
                c.title,
                Modifier.weight(1f),
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty label, which threadTimeLabel returns for a missing time, leaves out the
            // time text and its padding.
            if (off.isNotEmpty()) {
                Text(
                    off,
                    Modifier.padding(start = 6.dp),
                    color = ink3(),
                    fontSize = 12.sp,
                )
            }
        }
        // The button and the DropdownMenu share this Box, so the menu is anchored to the more
        // button rather than to the whole row.
        Box {
            Box(
                Modifier.size(42.dp).pressable(
                    pressedScale = 0.86f,
                    label = "会话操作",
                ) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    menuExpanded = true
                },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.MoreHoriz,
                    "会话操作",
                    Modifier.size(18.dp),
                    tint = ink3(),
                )
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                shape = RoundedCornerShape(14.dp),
            ) {
                    val pinText = if (c.pinned) "取消置顶" else "置顶"
                    val renameText = "重命名"
                    val archiveText = "归档"
                    val deleteText = "删除"
                // Each entry closes the menu before running its callback. The menu is then
                // dismissed even if the callback opens a dialog or removes the row.
                ThreadMenuRow(pinText, Icons.Outlined.PushPinOutlined) {
                    menuExpanded = false
                    onPin()
                }
                ThreadMenuRow(renameText, Icons.Outlined.Edit) {
                    menuExpanded = false
                    onRename()
                }
                ThreadMenuRow(archiveText, Icons.Outlined.Archive) {
                    menuExpanded = false
                    onArchive()
                }
                // The third argument marks this entry as dangerous, which tints its label and icon
                // with badgeColor.
                ThreadMenuRow(deleteText, Icons.Outlined.Delete, true) {
                    menuExpanded = false
                    onDelete()
                }
            }
        }
    }
}

/**
 * A single menu entry whose text and icon share one tint: badgeColor when danger is true, the
 * theme's onSurface otherwise.
 */
@Composable
private fun ThreadMenuRow(label: String, icon: ImageVector, danger: Boolean = false, onClick: () -> Unit) {
    val tint = if (danger) badgeColor() else MaterialTheme.colorScheme.onSurface
    DropdownMenuItem(
        text = {
            Text(label, color = tint)
        },
        onClick = onClick,
        leadingIcon = {
            Icon(icon, null, tint = tint)
        },
    )
}

/**
 * The label is based on calendar days in the system time zone, not on elapsed hours. A time late
 * on the previous evening still counts as one day ago, even if fewer than 24 hours have passed. A
 * null time gives an empty string.
 */
internal fun threadTimeLabel(epochMs: Long?, nowMs: Long = System.currentTimeMillis()): String {
    if (epochMs == null) return ""
    val z = ZoneId.systemDefault()
    val d = Instant.ofEpochMilli(epochMs).atZone(z)
    val today = Instant.ofEpochMilli(nowMs).atZone(z).toLocalDate()
    // This counts whole local dates between the stored time and the date of nowMs. A time later in
    // the day, or in the future, gives 0 or a negative number.
    val days = ChronoUnit.DAYS.between(d.toLocalDate(), today)
    return when {
        // Anything dated today or later shows only the clock time, such as "09:05". This also
        // covers timestamps ahead of nowMs.
        days <= 0 -> d.format(DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA))
        days == 1L -> "昨天"
        // Differences from 2 to 6 days become "N天前". Seven days or more fall through to month and
        // day, without a year.
        days < 7 -> "${days}天前"
        else -> d.format(DateTimeFormatter.ofPattern("M月d日", Locale.CHINA))
    }
}
