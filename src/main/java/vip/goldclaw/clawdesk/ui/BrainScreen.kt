/*
 * Shows the "second brain": it loads an overview of pages once, then shows a loading, error,
 * disabled or empty state, or a header above either a graph panel or a plain list. The two views
 * are exclusive, and the chosen mode is saved to SharedPreferences. A non-null store.brainPage
 * replaces the whole screen with a single page's bullets. Tapping a bullet opens a bottom sheet
 * that sends a rewrite or a delete, then hides the old bullet and fetches the list again.
 */
package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

// 第二大脑。图谱 / 列表两种视图互斥,切换时滑块有动画。
// 默认图谱;偏好记在本地 SharedPreferences。
@Composable
fun BrainScreen(store: AppStore) {
    val ctx = LocalContext.current
    // Mode 0 is Context.MODE_PRIVATE; the same "clawdesk" file holds the saved view mode and the
    // debug paused reason.
    val prefs = remember { ctx.getSharedPreferences("clawdesk", 0) }
    var overview by remember { mutableStateOf<Api.BrainOverview?>(null) }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }

    // "graph" = 图谱优先(默认);"list" = 列表。本地记住上次选择。
    var viewMode by remember { mutableStateOf(prefs.getString("brain_view_mode", null) ?: "graph") }
    var selectedId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // 调试样例开关:打开时用本地演示图谱的节点拼出概览,不走网络
    val debugSample = false
    // Keyed on Unit, so this runs once while BrainScreen stays composed; opening and closing a
    // detail page does not reload, because the effect sits above the early return and the
    // remembered overview survives.
    LaunchedEffect(Unit) {
        loading = true
        if (debugSample) {
            val g = BrainGraphSample.make()
            val pages = g.nodes.map { n ->
                Api.BrainPage(id = n.pageId, type = n.pageType, title = n.title, summary = "", sourceCount = n.sourceCount, updatedAt = "")
            }
            overview = Api.BrainOverview(enabled = true, pages = pages, pausedReason = prefs.getString("debug_brain_paused", null))
            note = "最近编译 今天 04:35"
            loading = false
            return@LaunchedEffect
        }
        // loadBrainOverview yields a Result whose success value is destructured into the overview
        // and the header note; any failure that is not an ApiError gets the generic "读取失败"
        // message.
        withContext(Dispatchers.IO) { loadBrainOverview() }
            .onSuccess { (o, n) -> overview = o; note = n; error = null }
            .onFailure { error = (it as? ApiError)?.message ?: "读取失败" }
        // Cleared on both success and failure, so the spinner never stays up after the first load
        // finishes.
        loading = false
    }

    // 系统返回键:详情页返回列表/图谱,图谱选中态先取消一层
    BackHandler(enabled = store.brainPage != null) { store.brainPage = null }
    // Back presses are handled in layers: the detail page closes first, and only then does back
    // clear a graph selection; with neither active, back passes on to the system.
    BackHandler(enabled = store.brainPage == null && viewMode == "graph" && selectedId != null) {
        selectedId = null
    }

    // The early return skips all the overview UI below, so the detail page takes the full screen
    // until store.brainPage is set back to null.
    store.brainPage?.let { page ->
        BrainPageView(page)
        return
    }

    if (loading) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ClawSpinner() }; return }
    val current = overview
    // An error wins over a loaded overview, and a null overview without an error also lands here,
    // showing "稍后再试".
    if (error != null || current == null) { BrainEmpty("读不出来", error ?: "稍后再试"); return }
    if (!current.enabled) {
        BrainEmpty("敬请期待", "第二大脑正在分批开放。轮到你时,它会把聊天里重要的人和事整理到这里。")
        return
    }
    if (current.pages.isEmpty()) {
        BrainEmpty("还没有内容", "多聊几天,它会在夜里把重要的人、项目和待办整理成页面。")
        return
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty note falls back to "昨夜整理过", and the text takes all the width the switch
            // leaves, cut to one line.
            Text(
                text = note.ifEmpty { "昨夜整理过" },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            BrainModeSwitch(viewMode) { mode ->
                viewMode = mode
                // The new mode is saved with apply(), which writes in the background, so the next
                // launch opens in the last chosen view.
                prefs.edit().putString("brain_view_mode", mode).apply()
            }
        }
        // The paused reason is drawn under the header only when the server, or the debug
        // preference, sets one.
        current.pausedReason?.let {
            Text(
                text = it,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }

        // Only the exact string "graph" picks the graph panel; the list path needs no selection
        // state.
        if (viewMode == "graph") {
            // selectedId 切换视图时不清空
            BrainGraphPanel(
                selectedId = selectedId,
                onSelect = { selectedId = it },
                onOpenPage = { pid ->
                    // 先在现有列表里找;找不到时用 id 顶替标题
                    val hit = current.pages.firstOrNull { it.id == pid }
                    store.brainPage = hit ?: Api.BrainPage(
                        id = pid, type = "", title = pid, summary = "", sourceCount = 0, updatedAt = "",
                    )
                },
                modifier = Modifier.fillMaxSize(),
                null,
            )
        } else {
            // Opening from the list passes the full page object as is, unlike the graph path,
            // which may have to build a fallback page from the id alone.
            BrainList(current) { page -> store.brainPage = page }
        }
    }
}

// 图谱/列表紧凑两段开关 —— 自绘滑块:选中段的浮起滑块滑到对应段,文字粗细切换。
@Composable
private fun BrainModeSwitch(selected: String, onSelect: (String) -> Unit) {
    // The order of this list sets the thumb position: index 0 is "graph" at the left and index 1
    // is "list" at the right.
    val options = listOf("graph" to "图谱", "list" to "列表")
    // An unknown mode gives -1, which the coerce below maps to 0, so the thumb then sits over "图谱"
    // while neither label is bold.
    val index = options.indexOfFirst { it.first == selected }
    // The animated value springs between 0 and 1 and drives only the thumb offset, while the
    // labels change weight at once.
    val animated by
        animateFloatAsState(
            targetValue = index.coerceAtLeast(0).toFloat(),
            animationSpec =
                spring(
                    dampingRatio = 0.8f,
                    stiffness = 600f,
                ),
            label = "seg",
        )
    val dark = LocalAppDark.current
    val track = MaterialTheme.colorScheme.onSurface.copy(alpha = if (dark) 0.12f else 0.06f)
    val thumb = if (dark) Color(0xFF3A3D45) else Color.White
    // The 48dp outer box is the tap area, and the 32dp track is centered inside it.
    Box(Modifier.width(128.dp).height(48.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxWidth().height(32.dp).clip(RoundedCornerShape(9.dp))
                .background(track).padding(2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The thumb is half of the track's inner width: with 128dp outer width minus 2dp
            // padding on each side, that is 124dp / 2 = 62dp. translationX uses the thumb's own
            // width, so at animated = 1 it shifts exactly 62dp onto the right half.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.5f)
                    .graphicsLayer { translationX = animated * size.width }
                    .shadow(2.dp, RoundedCornerShape(7.dp))
                    .background(thumb, RoundedCornerShape(7.dp)),
            )
        }
        // The row uses the same 2dp side padding as the track, so each weighted segment is 62dp
        // wide and lines up with the thumb; it is drawn after the track so the labels sit above
        // the thumb.
        Row(Modifier.fillMaxSize().padding(horizontal = 2.dp), verticalAlignment = Alignment.Top) {
            options.forEach { (key, label) ->
                val src = remember { MutableInteractionSource() }
                // Taps on the selected segment are ignored, and indication = null turns off the
                // ripple, so the sliding thumb is the only feedback.
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .clickable(interactionSource = src, indication = null) { if (key != selected) onSelect(key) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = if (key == selected) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}

@Composable
private fun BrainList(overview: Api.BrainOverview, onOpen: (Api.BrainPage) -> Unit) {
    val c = Claw.colors
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
        itemsIndexed(overview.pages) { index, page ->
            val softTop = if (index != 0 && page.type == "person" && overview.pages[index - 1].type != "person") 18.dp else 16.dp
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(page) }
                    .padding(start = 16.dp, end = 16.dp, top = softTop, bottom = 16.dp),
            ) {
                Text(page.title, color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = page.summary,
                    color = c.ink2,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                Text(text = pageTypeLabel(page.type), color = c.ink3, fontSize = 12.sp)
            }
            HairlineDivider(modifier = Modifier.padding(horizontal = 16.dp))
        }
        // A trailing 24dp spacer keeps the last divider off the bottom edge.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Maps server page types to Chinese labels; any other value, including an empty type, shows the
 * generic "页面".
 */
internal fun pageTypeLabel(type: String): String = when (type) {
    "person" -> "人物"
    "org" -> "机构"
    "project" -> "项目"
    "decision" -> "决定"
    "open_loops" -> "待办"
    "preference" -> "偏好"
    "source" -> "来源"
    "overview" -> "总览"
    "topic" -> "主题"
    "event" -> "事件"
    else -> "页面"
}

@Composable
private fun HairlineDivider(modifier: Modifier = Modifier) =
    HorizontalDivider(modifier, thickness = 0.5.dp, color = Claw.colors.separator)

@Composable
private fun BrainEmpty(title: String, message: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

// 单页 = 一段 bullet 流。点一条 bullet 打开纠正 sheet。
@Composable
private fun BrainPageView(page: Api.BrainPage) {
    val c = Claw.colors
    // The bullets and the loading flag are keyed on page.id, so opening a different page resets
    // them. The error, the correction target and the hidden set below have no key, so they persist
    // across a page change while this view stays composed.
    val bullets = remember(page.id) { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember(page.id) { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // 纠正目标:当前正在改的 bullet 原文;null = 没在改
    val correctBullet = remember { mutableStateOf<String?>(null) }
    // 已在本地抹掉的 bullet —— 纠正成功后即时隐藏
    val removed = remember { mutableStateOf<Set<String>>(emptySet()) }
    val scope = rememberCoroutineScope()

    // On failure the previous bullets are kept and only the error is set. loading is never set
    // back to true here, so a reload after a correction refreshes the list in place without
    // showing the spinner again.
    suspend fun load() {
        withContext(Dispatchers.IO) { runCatching { Api.brainBullets(page.id) } }
            .onSuccess { bullets.value = it }
            .onFailure { error.value = (it as? ApiError)?.message ?: "读取失败" }
        loading.value = false
    }

    LaunchedEffect(page.id) {
        load()
    }

    // Only the first load for a page id shows the spinner, placed 60dp from the top.
    if (loading.value) { Box(Modifier.fillMaxSize().padding(top = 60.dp), contentAlignment = Alignment.TopCenter) { ClawSpinner() }; return }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
        item {
            Text("来自你与它的聊天,点一条可纠正或删除。", color = c.ink2, fontSize = 13.sp,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
        }
        // A load or save error shows as a line under the intro text, above the bullets, and stays
        // until the next correction clears it.
        error.value?.let { err ->
            item { Text(err, color = c.badge, fontSize = 12.5.sp, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)) }
        }
        itemsIndexed(bullets.value) { _, bullet ->
            if (bullet in removed.value) return@itemsIndexed
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { correctBullet.value = bullet }
                    .padding(start = 8.dp, end = 8.dp, top = 14.dp, bottom = 4.dp),
            ) {
                Row {
                    Text("•", color = c.accent, fontSize = 14.5.sp, modifier = Modifier.padding(top = 1.5.dp, end = 10.dp))
                    // Every line of a bullet gets its own "• " after leading bullets, spaces and
                    // tabs are trimmed. For example, "a\n• b" becomes "• a\n• b", shown after the
                    // accent dot.
                    Text(
                        text = bullet.lines().joinToString("\n") { "• ${it.trimStart('•', ' ', '\t')}" },
                        modifier = Modifier.weight(1f),
                        color = c.ink,
                        fontSize = 14.5.sp,
                        lineHeight = 24.sp,
                    )
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }

    // The sheet is composed only while a target bullet is set, so closing it or submitting it
    // removes it from the tree.
    correctBullet.value?.let { bullet ->
        CorrectionSheet(
            bullet = bullet,
            onDismiss = { correctBullet.value = null },
            onSubmit = { action, text ->
                correctBullet.value = null
                scope.launch {
                    error.value = null
                    withContext(Dispatchers.IO) { runCatching { Api.brainCorrect(page.id, action, bullet, text) } }
                        .onSuccess {
                            // 即时抹掉改前原文,再重新拉一次
                            removed.value = removed.value + bullet
                            load()
                        }
                        .onFailure { error.value = (it as? ApiError)?.message ?: "保存失败" }
                }
            },
        )
    }
}

// 单条 bullet 纠正 sheet。两个动作:改写 与 删除。改写留空时等同关闭。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CorrectionSheet(bullet: String, onDismiss: () -> Unit, onSubmit: (String, String?) -> Unit) {
    val c = Claw.colors
    // fix has no key, but the sheet leaves composition after every close, so each opening starts
    // with an empty field.
    val fix = remember { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.elevated,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("这一条", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
                text = bullet,
                color = c.ink2,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.field)
                    .padding(12.dp),
            )
            ClawTextField(
                value = fix.value,
                onValueChange = { fix.value = it },
                placeholder = { Text("写成应该是什么") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ClawButton(
                    onClick = { if (fix.value.isNotBlank()) onSubmit("fix", fix.value.trim()) else onDismiss() },
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 9.dp),
                ) { Text("改成这样", fontSize = 13.5.sp, fontWeight = FontWeight.Medium) }
                ClawSecondaryButton(
                    onClick = { onSubmit("delete", null) },
                    contentPadding = PaddingValues(horizontal = 15.dp, vertical = 9.dp),
                ) { Text("不要记这条", fontSize = 13.5.sp, fontWeight = FontWeight.Medium) }
                TextButton(onClick = onDismiss) {
                    Text("完成", fontSize = 13.5.sp, fontWeight = FontWeight.Medium, color = c.ink2)
                }
            }
            Text("「改成这样」今晚整理时生效;「不要记这条」立即生效。", color = c.ink3, fontSize = 12.5.sp)
        }
    }
}
