/*
 * Shows the second-brain graph. The panel takes the graph from the sample, from the per-account
 * cache or from a background load. It builds a filtered BrainGraphModel from that graph and stacks
 * the canvas, an info card for the selection and a type legend on top of each other. BrainGraph
 * draws the nodes, edges and labels in dp world coordinates through a shared BrainGraphMotion.
 * That object holds the layout transition, the camera, the entrance timing and the idle state. A
 * frame counter, driven by a loop that runs only while `live` is true, forces redraws; gestures
 * and wake() set `live` back to true. The helpers at the end give the time base, the zoom math and
 * the hit test that both the drawing and the gestures use.
 */
package vip.goldclaw.clawdesk.ui

import android.content.res.Configuration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.Prefs
import vip.goldclaw.clawdesk.net.ApiError
import kotlin.math.hypot
import kotlin.math.max

// 第二大脑图谱面板:拉取图谱 → 力导布局 → 入场动画 → 拖动/缩放/点选;图例按类型筛选,信息卡打开页面。
// 世界坐标与相机都以 dp 计,绘制时再乘 density。
@Composable
fun BrainGraphPanel(
    selectedId: String?,
    onSelect: (String?) -> Unit,
    onOpenPage: (String) -> Unit,
    modifier: Modifier = Modifier,
    sample: BrainGraphData? = null,
) {
    val c = Claw.colors
    val dark = LocalAppDark.current
    // Starting from the sample means previews get a graph at once and never touch the network.
    var graph by remember { mutableStateOf(sample) }
    var error by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf<Set<String>>(emptySet()) }

    // The cache lives for the session of one account; a new account starts clean.
    LaunchedEffect(sample) {
        // A sample skips both the cache and the load.
        if (sample != null) return@LaunchedEffect
        BrainGraphCache.claim(Prefs.account.orEmpty())
        // A cached graph for the claimed account is shown at once, and no request is made.
        BrainGraphCache.graph?.let { graph = it; return@LaunchedEffect }
        // The load runs on IO and returns a Result. On success the graph is also stored in the
        // cache and any old error is cleared. On failure an ApiError's message is shown; any other
        // failure gets a generic text.
        withContext(Dispatchers.IO) { loadBrainGraph() }
            .onSuccess { graph = it; BrainGraphCache.graph = it; error = null }
            .onFailure { error = (it as? ApiError)?.message ?: "图谱读取失败" }
    }

    val data = graph
    // Until a graph exists, this shows either the error text or a spinner. The early return keeps
    // the model, canvas and legend from composing.
    if (data == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            if (error != null) Text(error!!, color = c.ink2, fontSize = 13.sp) else ClawSpinner()
        }
        return
    }
    // The model is rebuilt only when the data or the type filter changes.
    val model = remember(data, filter) { BrainGraphModel(data, filter) }
    // An id missing from the current model maps to null. For example, a node whose type has just
    // been filtered out loses its info card and highlight, while selectedId itself is left
    // unchanged.
    val selectedIndex = selectedId?.let { id -> model.ids.indexOf(id).takeIf { it >= 0 } }
    val accent = c.accent
    Box(modifier) {
        // Colours go in as ARGB Longs. Hover is ignored here, and depth 1 keeps only the direct
        // neighbours of the selection bright.
        BrainGraph(model, selectedIndex, accent.toArgb().toLong(), c.ink3.toArgb().toLong(), true, Modifier.fillMaxSize(), onSelect, {}, 1)
        Column(Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            selectedIndex?.let { i -> BrainGraphInfoCard(model, i, onSelect = { onSelect(it) }, onOpenPage = onOpenPage) }
            // The kinds come from the unfiltered data, not the model. A type that has been
            // filtered out keeps its chip, so it can be switched back on.
            val kinds = data.nodes.map { it.pageType }.distinct().sortedBy { BrainPageKind.rank(it) }
            val counts = data.nodes.groupingBy { it.pageType }.eachCount()
            // Tapping a type removes it from the filter if it is there and adds it if it is not.
            // The counts come from the full data as well.
            val legend = BrainGraphLegendItem(kinds, filter, c.onAccent, accent, { t -> filter = if (t in filter) filter - t else filter + t }, dark, counts)
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(kinds.size) { legend(this, it) }
            }
        }
    }
}

/**
 * The graph canvas: lays [model] out (cached per node set and orientation), plays the entrance, and
 * follows pan, pinch and tap when [enabled]. Nodes within [depth] links of [selected] stay bright.
 * [primary] (ARGB) marks the selection, [secondary] draws links and labels. [onHover] gets the node
 * under a press and null on release.
 */
@Composable
fun BrainGraph(
    model: BrainGraphModel,
    selected: Int?,
    primary: Long,
    secondary: Long,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: (String?) -> Unit,
    onHover: (String?) -> Unit,
    depth: Int,
) {
    val c = Claw.colors
    val dark = LocalAppDark.current
    // Any orientation other than landscape, including an undefined one, counts as portrait.
    val portrait = LocalConfiguration.current.orientation != Configuration.ORIENTATION_LANDSCAPE
    // These states survive recomposition. `live` switches the frame loop on and off, `frame` is
    // bumped each frame to force a redraw, and `previous` is the model the next transition starts
    // from.
    val motion = remember { BrainGraphMotion() }
    val live = remember { mutableStateOf(false) }
    val frame = remember { mutableIntStateOf(0) }
    val previous = remember { mutableStateOf<BrainGraphModel?>(null) }
    val selectedIndex = selected?.takeIf { it in 0 until model.count }

    // Layouts are cached per node set and orientation; the first showing of a layout blooms out of
    // the hub, later ones pop in place.
    LaunchedEffect(model, portrait) {
        // The NUL separator keeps different id lists from joining into the same key. For example,
        // ["ab","c"] and ["a","bc"] give different keys. The suffix keeps separate portrait and
        // landscape layouts.
        val key = model.ids.joinToString("\u0000") + if (portrait) "|p" else "|l"
        // The force layout is solved only on a cache miss. After that, the result is reused for
        // the same node set and orientation.
        val final = BrainGraphCache.layouts[key] ?: BrainForceLayout.solve(model, portrait).also { BrainGraphCache.layouts[key] = it }
        // The set's add returns true only for a key that was not there before.
        val bloom = BrainGraphCache.bloomed.add(key)
        motion.start(model, final, previous.value, nowS(), bloom)
        previous.value = model
        // Once the user has panned or zoomed, a model change no longer moves the camera. fit may
        // return null, and then no glide starts.
        if (!motion.userAdjusted) motion.fit(final, 120f)?.let { motion.glide(it, nowS()) }
        // Waking after the transition and glide are set up makes the first frame see them.
        motion.wake(live)
    }
    // Frames run only while something moves: the entrance, a camera glide or a gesture.
    LaunchedEffect(live.value) {
        // Setting live to false ends this loop. Setting it back to true restarts the effect,
        // because the effect is keyed on the value.
        while (live.value) {
            withFrameNanos { }
            val now = nowS()
            // The Canvas reads this counter, so each increment redraws it once per display frame.
            frame.intValue++
            if (now > motion.entranceEnd && !motion.cameraMoving && now - motion.lastFrame > 0.2) {
                motion.settled = true
                live.value = false
            }
        }
    }

    val density = LocalDensity.current.density
    val measurer = rememberTextMeasurer()
    // The pointerInput blocks are keyed only on motion and are not restarted. These holders let
    // them read the current model and callbacks.
    val modelNow = rememberUpdatedState<BrainGraphModel?>(model)
    val onSelectNow = rememberUpdatedState(onSelect)
    val onHoverNow = rememberUpdatedState(onHover)
    val labelColor = c.ink
    val edgeColor = Color(secondary)
    val accent = Color(primary)
    // Nodes within `depth` links of the selection, found breadth-first.
    val near = remember(model, selectedIndex, depth) {
        val seen = HashSet<Int>()
        if (selectedIndex != null) {
            var ring = setOf(selectedIndex)
            repeat(depth.coerceAtLeast(0)) { ring = ring.flatMap { model.neighbors[it] }.filter { seen.add(it) }.toSet() }
        }
        seen
    }
    Canvas(
        modifier.then(
            if (!enabled) Modifier
            else Modifier.pointerInput(motion) {
                awaitEachGesture {
                    // Touch slop comes in pixels, and it is divided by density to match the dp
                    // world the gesture code works in.
                    detectBrainGraphGestures(density, viewConfiguration.touchSlop / density, motion, live, modelNow, onSelectNow)
                }
            }.pointerInput(motion) {
                awaitEachGesture {
                    // A second handler on the same pointers. requireUnconsumed = false lets it see
                    // a press even when the gesture detector has already consumed it. The position
                    // is converted to dp before the hit test.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val m = modelNow.value
                    onHoverNow.value(m?.let { nodeAt(motion, it, down.position / density) }?.let { m.ids[it] })
                    // Hover is cleared on release and on cancel alike.
                    waitForUpOrCancellation()
                    onHoverNow.value(null)
                }
            },
        ),
    ) {
        // This read subscribes the draw phase to the frame counter.
        frame.intValue
        // The view size is stored in dp for the camera code.
        motion.viewSize = Size(size.width / density, size.height / density)
        // Drawing is skipped while motion still holds positions for another node count, for
        // example before the layout effect has run for a new model.
        if (motion.to.size != model.count) return@Canvas
        val now = nowS()
        val cam = motion.camera(now)
        // Maps world dp to pixels: scale, then add the camera offset, then multiply by density.
        fun screen(p: Offset) = Offset((p.x * cam.scale + cam.offset.x) * density, (p.y * cam.scale + cam.offset.y) * density)
        val pos = Array(model.count) { screen(motion.base(it, now)) }
        for (e in model.ea.indices) {
            val a = model.ea[e]; val b = model.eb[e]
            // Each edge grows from a toward b by its progress k, and edges with k ≤ 0 are not
            // drawn. For example, k = 0.5 draws half the line.
            val k = motion.edgeProgress(a, b, now).toFloat()
            if (k <= 0f) continue
            val lit = selectedIndex != null && (a == selectedIndex || b == selectedIndex)
            val end = Offset(pos[a].x + (pos[b].x - pos[a].x) * k, pos[a].y + (pos[b].y - pos[a].y) * k)
            // Edges touching the selection use the accent at 0.7 alpha. Other edges use 0.35, or
            // 0.12 when a selection dims them.
            drawLine(
                if (lit) accent.copy(alpha = 0.7f) else edgeColor.copy(alpha = if (selectedIndex == null) 0.35f else 0.12f),
                pos[a], end, strokeWidth = (if (lit) 1.6f else 1f) * density,
            )
        }
        // Nodes removed by a new filter fade out where they were.
        for (g in motion.ghosts) {
            // A ghost fades linearly over 0.3 s from t0; 0.15 s after t0 it is drawn at alpha 0.5.
            val fade = 1f - ((now - g.t0) / 0.3).coerceIn(0.0, 1.0).toFloat()
            if (fade > 0f) drawCircle(BrainPageKind.color(g.type, accent, dark).copy(alpha = fade), (g.r * cam.scale * density).toFloat(), screen(g.p))
        }
        for (i in 0 until model.count) {
            // Only nodes outside the selection and its near set are dimmed, to 30 % of their
            // entrance alpha.
            val dim = selectedIndex != null && i != selectedIndex && i !in near
            val alpha = motion.appear(i, now).toFloat() * if (dim) 0.3f else 1f
            val r = (model.radius[i] * motion.pop(i, now) * cam.scale * density).toFloat()
            drawCircle(BrainPageKind.color(model.types[i], accent, dark).copy(alpha = alpha), r, pos[i])
            // The selection ring sits 3 dp outside the node, with a 2 dp stroke.
            if (i == selectedIndex) drawCircle(accent, r + 3f * density, pos[i], style = androidx.compose.ui.graphics.drawscope.Stroke(2f * density))
            // Labels go on landmarks, the selection and the nodes near it, or on everything once
            // zoomed in.
            val labelled = i in model.landmarks || i == selectedIndex || i in near || cam.scale > 1.2f
            val labelAlpha = motion.labelAppear(i, now).toFloat() * alpha
            // Labels that are nearly invisible, below 0.05 alpha, are not measured or drawn.
            if (labelled && labelAlpha > 0.05f) {
                // Labels are measured on every frame. Each one is kept to one line, 140 dp wide,
                // ending in an ellipsis.
                val text = measurer.measure(
                    model.titles[i],
                    TextStyle(color = labelColor.copy(alpha = labelAlpha), fontSize = 11.sp, fontWeight = if (i == selectedIndex) FontWeight.SemiBold else FontWeight.Normal),
                    overflow = TextOverflow.Ellipsis, maxLines = 1, constraints = Constraints(maxWidth = (140 * density).toInt()),
                )
                // The label is centred horizontally, 3 dp below the circle.
                drawText(text, topLeft = Offset(pos[i].x - text.size.width / 2f, pos[i].y + r + 3f * density))
            }
        }
        // lastFrame moves forward only while the camera moves or the entrance runs. Otherwise it
        // keeps its old value, so the frame loop's idle check can end the loop.
        motion.lastFrame = if (motion.cameraMoving || now < motion.entranceEnd) now else motion.lastFrame
    }
}

// 选中节点的信息卡:标题、类型与来源数,相邻笔记胶囊,打开页面。
@Composable
private fun BrainGraphInfoCard(m: BrainGraphModel, i: Int, onSelect: (String) -> Unit, onOpenPage: (String) -> Unit) {
    val c = Claw.colors
    // The neighbours are ordered by BrainGraphDegreeComparator over this model, and both the chip
    // row and the card use this order.
    val neighbors = m.neighbors[i].sortedWith(BrainGraphDegreeComparator(m))
    // Tapping a chip selects that neighbour's id, which moves the card to the new node.
    val chip = BrainGraphInfoCardItem(neighbors, m) { onSelect(m.ids[it]) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(16.dp)).background(c.elevated).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(m.titles[i], color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A line with the type label, the source count and the link count.
                Text("${BrainPageKind.label(m.types[i])} · ${m.sources[i]} 个来源 · ${m.degree[i]} 条关联", color = c.ink3, fontSize = 12.sp)
            }
            TextButton(onClick = { onOpenPage(m.ids[i]) }) { Text("打开", color = MaterialTheme.colorScheme.primary) }
        }
        // The chip row is left out when the node has no links.
        if (neighbors.isNotEmpty()) {
            LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(neighbors.size) { chip(this, it) }
            }
        }
    }
}

/** Seconds on the monotonic clock, the time base of the graph's motion. */
internal fun nowS(): Double = System.nanoTime() / 1e9

/**
 * False when either coordinate is NaN or infinite.
 */
internal val Offset.finite: Boolean get() = x.isFinite() && y.isFinite()

/** Starts the frame loop if it is not running. */
internal fun BrainGraphMotion.wake(live: MutableState<Boolean>) {
    // Resetting lastFrame gives the frame loop a fresh 0.2 s before its idle check can stop it
    // again.
    lastFrame = nowS()
    settled = false
    live.value = true
}

/** The camera at [scale] (kept within 0.3..4) that leaves the world point under [anchor] in place. */
internal fun zoomed(cam: BrainCam, scale: Float, anchor: Offset): BrainCam {
    // Solves for an offset that keeps the anchor fixed. For example, with scale 1 and offset
    // (0,0), zooming to 2 at anchor (100,100) gives world point (100,100) and new offset
    // (-100,-100), so that point still lands at 100·2 − 100 = 100. A request for 5 is clamped to
    // 4.
    val s = scale.coerceIn(0.3f, 4f)
    val world = Offset((anchor.x - cam.offset.x) / cam.scale, (anchor.y - cam.offset.y) / cam.scale)
    return BrainCam(s, Offset(anchor.x - world.x * s, anchor.y - world.y * s))
}

/** The node nearest to screen point [p] (dp) within its radius plus a 12 dp margin, or null. */
internal fun nodeAt(motion: BrainGraphMotion, m: BrainGraphModel, p: Offset): Int? {
    // No hit is reported while motion's positions do not match this model's node count.
    if (motion.to.size != m.count) return null
    val now = nowS()
    val cam = motion.camera(now)
    var best: Int? = null
    var bestD = Float.MAX_VALUE
    for (i in 0 until m.count) {
        val b = motion.base(i, now)
        // The distance is measured in screen dp, so the camera is applied to each node's position.
        val d = hypot(b.x * cam.scale + cam.offset.x - p.x, b.y * cam.scale + cam.offset.y - p.y)
        // The hit radius is at least 10 dp before the 12 dp margin. For example, radius 4 at scale
        // 0.5 gives max(2, 10) + 12 = 22 dp. When circles overlap, the closest node wins.
        if (d <= max(m.radius[i].toFloat() * cam.scale, 10f) + 12f && d < bestD) { best = i; bestD = d }
    }
    return best
}
