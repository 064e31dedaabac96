/*
 * Draws a full-screen hold-to-talk overlay with a dome-shaped tinted arch, a live waveform, a
 * release hint, two round side buttons and a transcript bubble. HoldToTalkOverlay keeps a copy of
 * the incoming state and hosts OverlayContent in a Popup pinned to the window origin.
 * OverlayContent converts the caller's screen coordinates into its own coordinates, derives every
 * vertical position from the pill top, and runs its own entrance animations. The remaining helpers
 * handle the arch path, the waveform bars, the bubble, the dots, the buttons, placement by center
 * point and spring stiffness.
 */
package vip.goldclaw.clawdesk.ui

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.launch

/**
 * Used both as the cancel button's fill and as the bubble colour while the action is Cancel.
 */
private val Danger = Color(0xFFE5484D) // 取消态的语义色

/**
 * 按住说话 · 全屏覆盖:渐变弓顶 + 直播转写气泡 + 底行两个按钮(取消 / 可修改)。
 *
 * 传入屏幕坐标下的胶囊顶与安全区顶,由 [OverlayContent] 把坐标换到自身坐标再参与几何布局。
 *
 * 用 Popup 渲染(不抢焦点、关 clippingEnabled),进出场以底边中点为锚淡入淡出并轻微缩放。
 */
@Composable
fun HoldToTalkOverlay(
    visible: MutableTransitionState<Boolean>,
    text: String,
    levels: List<Float>,
    action: HoldAction,
    seconds: Int,
    pillTopOnScreenPx: Float,
    safeTopOnScreenPx: Float,
) {
    // Kept across recompositions, so fields written here survive after the caller moves on; levels
    // is copied with toList so later changes to the caller's list do not alter what is shown.
    val frozen = remember { FrozenHold() }
    // 只在目标为显示时更新;退场动画期间保持最后一次的内容
    if (visible.targetState) {
        frozen.text = text
        frozen.levels = levels.toList()
        frozen.action = action
        frozen.seconds = seconds
    }
    // 弹层固定在窗口原点,位置由 OverlayContent 自己按胶囊坐标推演
    val provider = remember {
        // Returns zero for every anchor and size, so the popup always sits at the window origin
        // and OverlayContent does all positioning itself.
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset = IntOffset.Zero
        }
    }
    // focusable = false leaves focus where it was, and clippingEnabled = false lets the content
    // extend past the window bounds.
    Popup(
        popupPositionProvider = provider,
        properties = PopupProperties(
            focusable = false,
            clippingEnabled = false,
        ),
    ) {
        // Enter and exit both run for 220 ms and scale between 0.97 and 1 around the
        // bottom-centre, so the overlay appears to grow up from the bottom edge.
        AnimatedVisibility(
            visibleState = visible,
            enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.97f, transformOrigin = TransformOrigin(0.5f, 1f)),
            exit = fadeOut(tween(220)) + scaleOut(tween(220), targetScale = 0.97f, transformOrigin = TransformOrigin(0.5f, 1f)),
        ) {
            OverlayContent(
                text = frozen.text,
                levels = frozen.levels,
                action = frozen.action,
                seconds = frozen.seconds,
                pillTopOnScreenPx = pillTopOnScreenPx,
                safeTopOnScreenPx = safeTopOnScreenPx,
            )
        }
    }
}

/**
 * Lays out the overlay and animates it, with every vertical position derived from the pill top:
 * the arch apex, then the button row above it, then the bubble bottom above that.
 */
@Composable
internal fun OverlayContent(
    text: String,
    levels: List<Float>,
    action: HoldAction,
    seconds: Int,
    pillTopOnScreenPx: Float,
    safeTopOnScreenPx: Float,
) {
    val colors = MaterialTheme.colorScheme
    val dark = LocalAppDark.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    val accent = colors.primary
    val insideColor = colors.onPrimary
    val warn = Danger
    val isCancel = action == HoldAction.Cancel

    // 入场进度 0→1:分别驱动弓顶、底行按钮、转写气泡
    val open = remember { Animatable(0f) }
    val buttonsIn = remember { Animatable(0f) }
    val textIn = remember { Animatable(0f) }
    // Keyed on Unit, so this runs once each time OverlayContent enters composition. The three
    // tweens run in parallel and finish at 240, 320 and 390 ms.
    LaunchedEffect(Unit) {
        launch { open.animateTo(1f, tween(240, easing = FastOutSlowInEasing)) }
        launch { buttonsIn.animateTo(1f, tween(280, delayMillis = 40, easing = FastOutSlowInEasing)) }
        launch { textIn.animateTo(1f, tween(320, delayMillis = 70, easing = FastOutSlowInEasing)) }
    }

    // Mean of up to the last four levels, capped at 1. For example, levels [0.2, 0.4, 0.6, 0.8,
    // 1.0] average 0.7 over the last four, and an empty list gives 0.
    val rawAvg = if (levels.isNotEmpty()) (levels.takeLast(4).average().toFloat()).coerceAtMost(1f) else 0f
    // 弓顶弧高:取消时压到 34,否则随音量在 50~72 之间
    val arcTail = if (isCancel) 34f else 50f + 22f * rawAvg
    // Spring with damping ratio 0.64 and stiffness 120, so the arch height follows loudness
    // smoothly instead of jumping with each sample.
    val arcTail2 by animateFloatAsState(arcTail, spring(0.64f, 120f), label = "domeArc")
    val glow by animateFloatAsState(rawAvg, spring(0.64f, 120f), label = "domeGlow")
    val tintTarget = if (isCancel) Color(if (dark) 0xFF575757 else 0xFF999999) else accent
    val tintColor by animateColorAsState(tintTarget, tween(200), label = "domeBase")
    // stiffnessOf(0.3f) gives about 438.6, which is (2π/0.3)².
    val liquidBg by animateColorAsState(if (isCancel) warn else accent, spring(0.72f, stiffnessOf(0.3f)), label = "bubbleFill")
    val waveScale by animateFloatAsState(if (isCancel) 0.8f else 1f, spring(0.72f, stiffnessOf(0.3f)), label = "waveScale")

    // 本层顶边在屏幕上的 Y,用来把屏幕坐标换算到本层坐标
    val view = LocalView.current
    // Held in state, so the first frame converts coordinates against 0, and the layout recomposes
    // once the real origin is known.
    var originInWindow by remember { mutableFloatStateOf(0f) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { c ->
                val o = IntArray(2)
                view.getLocationOnScreen(o)
                // Adds the popup view's Y on screen to this box's Y within the window, which gives
                // the screen Y of the layer's top edge.
                originInWindow = o[1] + c.positionInWindow().y
            },
    ) {
        val w = maxWidth
        val h = maxHeight
        val hPX = with(density) { h.toPx() }

        // 几何:胶囊顶决定弓顶顶点 peakY;按钮行在其上 62 + 32,转写区底再上 32 + 22。
        val pillTopInOverlay = if (pillTopOnScreenPx > 0f) with(density) { (pillTopOnScreenPx - originInWindow).coerceIn(0f, hPX).toDp() } else h - 90.dp

        val contentBox = h * 0.55f
        val archHeightTA = max(contentBox, pillTopInOverlay - 96.dp)
        val b: Dp = 62.dp
        // Places peakY one third of the way from archHeightTA down to h. For example, with h =
        // 800dp and a pill top at 700dp: archHeightTA = max(440, 604) = 604, so peakY ≈ 669.3,
        // chevronY ≈ 575.3 and textAreaTop ≈ 521.3.
        val peakY = h - (h - archHeightTA) * 2f / 3f
        val chevronY = peakY - b - 32.dp
        val r: Dp = 32.dp
        val textAreaTop = chevronY - r - 22.dp
        // 转写区顶:安全区顶换算到本层坐标后再留 8dp
        val safeTopInOverlay = with(density) { (safeTopOnScreenPx - originInWindow).coerceAtLeast(0f).toDp() } + 8.dp

        // 整幅压暗底;入场时淡入
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = open.value.coerceIn(0f, 1f) }
                .background(colors.background.copy(alpha = if (dark) 0.93f else 0.92f)),
        )

        // 弓顶整组:以底边中点为轴,从扁窄长到满尺寸
        val archGeo = Modifier.fillMaxSize().graphicsLayer {
            // At e = 0 the group is 86% as wide and 22% as tall as at rest; both scales reach 1 at
            // e = 1.
            val e = open.value
            scaleX = 0.14f * e + 0.86f
            scaleY = 0.78f * e + 0.22f
            alpha = e.coerceIn(0f, 1f)
            transformOrigin = TransformOrigin(0.5f, 1f)
        }
        Box(archGeo, contentAlignment = Alignment.TopStart) {
            // 弓顶外晕:API 31+ 用 blur,低版本用 8 层渐宽淡描边模拟
            val ringDepth = if (isCancel) 0.25f else 0.4f + glow * 0.3f
            if (Build.VERSION.SDK_INT >= 31) {
                // Blur radius grows from 28 to 42dp with volume, and the halo path sits 12dp above
                // the body so the glow shows above the arch edge.
                Canvas(Modifier.fillMaxSize().blur((28f + glow * 14f).dp, BlurredEdgeTreatment.Unbounded)) {
                    drawPath(archPath(peakY.toPx() - arcTail2.dp.toPx() - 12.dp.toPx()), tintColor.copy(alpha = ringDepth))
                }
            } else {
                Canvas(Modifier.fillMaxSize()) {
                    val path = archPath(peakY.toPx() - arcTail2.dp.toPx())
                    // Strokes go from 72dp down to 9dp wide, each at one eighth of the alpha, so
                    // overlaps near the edge add up to the strongest tint and fade outward.
                    for (i in 8 downTo 1) {
                        drawPath(path, tintColor.copy(alpha = ringDepth / 8), style = Stroke(width = (i * 9).dp.toPx()))
                    }
                }
            }
            // 弓顶本体:裁进弓形的纵向渐变 + 径向暗部(Multiply)+ 左右白色高光;API 31+ 再轻微模糊
            Canvas(Modifier.fillMaxSize().then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(6.dp, BlurredEdgeTreatment.Unbounded) else Modifier)) {
                // The arch apex sits arcTail2 dp above peakY, so louder input raises the dome.
                val rTop = peakY.toPx() - arcTail2.dp.toPx()
                val path = archPath(rTop)
                // Every fill below is clipped to the arch shape, so the rectangles only paint
                // inside the dome.
                clipPath(path, ClipOp.Intersect) {
                    drawRect(
                        brush = Brush.verticalGradient(
                            0f to tintColor.copy(alpha = 0.78f),
                            0.5f to tintColor,
                            1f to tintColor,
                            startY = rTop,
                            endY = size.height,
                        ),
                    )
                    // Distance from the arch apex to 30dp below the bottom edge; the dark spot is
                    // centred 60% of the way down it.
                    val farY = size.height + 30.dp.toPx() - rTop
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(tintColor.copy(alpha = 0.9f), tintColor.copy(alpha = 0f)),
                            center = Offset(size.width / 2f, rTop + farY * 0.6f),
                            radius = (0.5f + 0.12f * glow) * size.width,
                        ),
                        blendMode = BlendMode.Multiply,
                        alpha = if (isCancel) 0.3f else 0.5f,
                    )
                    // White at both sides and transparent in the middle, which lightens the arch's
                    // left and right edges.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(Color.White.copy(alpha = 0.24f), Color.Transparent, Color.White.copy(alpha = 0.24f)),
                        ),
                    )
                }
            }

            // 弓顶内的松手提示
            Text(
                text = when (action) { HoldAction.Send -> "松手 发送 · ${seconds}″"; HoldAction.Edit -> "松手 编辑"; HoldAction.Cancel -> "松手 取消" },
                color = if (isCancel) Color.White else insideColor.copy(alpha = 0.9f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.TopCenter).offset(y = peakY + 20.dp),
                style = TextStyle(fontFeatureSettings = "tnum"),
            )

            // 波形:位于提示下方,高 40dp,取消时缩小变淡
            val waveCenterY = peakY + max(62.dp, (h - peakY) * 0.42f)
            val waveColor = if (isCancel) Color.White.copy(alpha = 0.85f) else insideColor.copy(alpha = 0.95f)
            SymmetricWaveform(
                levels,
                waveColor,
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = waveCenterY - 20.dp)
                    .width(w * 0.72f)
                    .height(40.dp)
                    .graphicsLayer {
                        // The scale comes from a graphics layer, so it shrinks the drawing only
                        // and the 40dp slot's layout does not move.
                        scaleX = waveScale
                        scaleY = waveScale
                        alpha = if (isCancel) 0.6f else 1f
                    },
            )
        }

        // 底行按钮:中心定在 (x, chevronY),入场时从两侧滑入
        HoldRoundButton(
            Icons.Default.Close, "取消", isCancel, warn, Color.White, rotate = true,
            Modifier.centeredAt(68.dp, chevronY).graphicsLayer {
                translationX = (1f - buttonsIn.value) * -(90.dp.toPx())
                alpha = buttonsIn.value.coerceIn(0f, 1f)
            },
        )
        HoldRoundButton(
            Icons.Default.Edit, "可修改", action == HoldAction.Edit, accent, insideColor, rotate = false,
            Modifier.centeredAt(w - 68.dp, chevronY).graphicsLayer {
                translationX = (1f - buttonsIn.value) * 90.dp.toPx()
                alpha = buttonsIn.value.coerceIn(0f, 1f)
            },
        )

        // 转写气泡:在安全区与按钮行之间(至少 120dp 高),纵向居中于 0.31 屏高处
        val bubbleH = max(120.dp, textAreaTop - safeTopInOverlay)
        // centerY is measured from the bubble box's own top, because the box is already offset by
        // safeTopInOverlay. This keeps the bubble centred at 31% of the screen height, unless the
        // clamp pushes it inside the box.
        CenteredClamp(
            h * 0.31f - safeTopInOverlay,
            Modifier
                .offset(y = safeTopInOverlay)
                .width(w)
                .height(bubbleH)
                .graphicsLayer {
                    val e = textIn.value
                    // Same 0.86→1 grow as the arch width, but uniform on both axes and driven by
                    // the later textIn animation.
                    val s = 0.14f * e + 0.86f
                    scaleX = s
                    scaleY = s
                    alpha = e.coerceIn(0f, 1f)
                },
        ) {
            TranscriptBubble(text, liquidBg, if (isCancel) Color.White else insideColor, Modifier.width(w - 40.dp))
        }
    }
}

/** 把子项中心横向放在 x、纵向以 64dp 圆钮的中心放在 y */
private fun Modifier.centeredAt(x: Dp, y: Dp): Modifier = this.then(
    Modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Takes the full incoming size, so the child can be placed anywhere inside it and is not
        // limited to its own bounds.
        layout(constraints.maxWidth, constraints.maxHeight) {
            val half = 32.dp.roundToPx()
            // Vertically it subtracts a fixed 32dp, which is half of a 64dp circle, not half the
            // measured height. This puts the circle's centre at y and lets the label hang below
            // it.
            placeable.place(x.roundToPx() - placeable.width / 2, y.roundToPx() - half)
        }
    },
)

/** 弓形路径:两侧各外扩 30dp,二次曲线在 top 处成顶,向下闭合到底边外 30dp */
private fun DrawScope.archPath(top: Float): Path {
    // Both sides extend 30dp past the canvas edges, so the curve's ends and the blur edges fall
    // outside the visible area.
    val r = 30.dp.toPx()
    val tB = 110.dp.toPx()
    val left = -r
    val right = size.width + r
    val bottom = size.height + 30.dp.toPx()
    val path = Path()
    path.moveTo(left, top + tB)
    // The ends sit 110dp below top and the control point 110dp above it. A quadratic curve's
    // midpoint is the average of these, (top+tB)/4 + (top−tB)/2 + (top+tB)/4, which equals top
    // exactly, so the apex lands on top.
    path.quadraticTo((left + right) / 2f, top - tB, right, top + tB)
    path.lineTo(right, bottom)
    path.lineTo(left, bottom)
    path.close()
    return path
}

/**
 * 左右对称的波形:最新的 26 个样本从中间向两侧铺开,越往外越矮、越淡。
 */
@Composable
private fun SymmetricWaveform(levels: List<Float>, color: Color, modifier: Modifier) {
    // Holds 26 slots per side. Slot j < 26 on the left maps to distance t = 25 − j, and slots on
    // the right map to j − 26, so the newest sample sits at the centre on both sides.
    val total = 26 * 2
    Canvas(modifier) {
        val sT = size.width / total
        // Each bar fills half its slot and is never thinner than 1.5px.
        val wid = (sT * 0.5f).coerceAtLeast(1.5f)
        val down = size.height
        for (j in 0 until total) {
            val t = if (j < 26) (26 - 1 - j) else (j - 26) // 距中线的序号 0..25
            // t counts back from the newest level. Missing samples count as 0, which draws only
            // the 3dp minimum bar.
            val raw = levels.getOrNull(levels.size - 1 - t) ?: 0f
            val fade = t.toFloat() / 26 // 0=中线 → 接近 1=最外侧
            // Scales height and alpha by distance from the centre. At t = 13 (fade 0.5), height is
            // multiplied by 0.775 and alpha by 0.725.
            val barH = (raw * down * (1f - fade * 0.45f)).coerceAtLeast(3.dp.toPx())
            val barC = color.copy(alpha = color.alpha * (1f - fade * 0.55f))
            drawRoundRect(barC, Offset(j * sT + (sT - wid) / 2f, (down - barH) / 2f), Size(wid, barH), CornerRadius(wid / 2f))
        }
    }
}

/** 直播转写气泡 · 空态显「正在听 …」(跳动小点) */
@Composable
internal fun TranscriptBubble(text: String, accent: Color, fg: Color, modifier: Modifier) {
    // The fill is a diagonal gradient that blends accent 4% and then 16% toward the background, so
    // it stays close to the accent colour.
    val shape = RoundedCornerShape(26.dp)
    val bg = MaterialTheme.colorScheme.background
    Column(
        modifier = modifier
            .shadow(18.dp, shape, ambientColor = accent.copy(alpha = 0.35f), spotColor = accent.copy(alpha = 0.35f))
            .clip(shape)
            .background(Brush.linearGradient(listOf(androidx.compose.ui.graphics.lerp(accent, bg, 0.04f), androidx.compose.ui.graphics.lerp(accent, bg, 0.16f))))
            .border(0.5.dp, Color.White.copy(alpha = 0.18f), shape)
            .animateContentSize(spring(0.82f, stiffnessOf(0.34f)))
            .padding(horizontal = 22.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty transcript shows the animated dots and a listening prompt instead of scrollable
        // text.
        if (text.isEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                ListeningDots(fg)
                Text(
                    text = "正在听,请说话…",
                    color = fg.copy(alpha = 0.85f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        } else {
            val scroll = rememberScrollState()
            // Waits one frame so maxValue reflects the new text's layout, then jumps to the bottom
            // so the newest words stay in view.
            androidx.compose.runtime.LaunchedEffect(text) { withFrameNanos { }; scroll.scrollTo(scroll.maxValue) }
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        drawContent()
                        // The mask is applied only when the text overflows, so short transcripts
                        // show no faded band. Because it comes before verticalScroll, the band
                        // stays fixed at the viewport top instead of scrolling with the text.
                        if (scroll.maxValue > 0) {
                            // Converts the 28dp band into a fraction of the visible height, which
                            // is the form the gradient stops need.
                            val h = 28.dp.toPx() / size.height // 顶部 28dp 渐隐带
                            drawRect(
                                brush = Brush.verticalGradient(0f to Color.Transparent, h to Color.Black, 1f to Color.Black),
                                blendMode = BlendMode.DstIn)
                        }
                    }
                    .verticalScroll(scroll),
                color = fg,
                fontSize = 25.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 36.sp,
            )
        }
    }
}

/** 空态三个错相跳动小点(scale 0.45→1.0、alpha 0.4→1.0、size 7) */
@Composable
private fun ListeningDots(color: Color) {
    // One infinite transition drives all three dots.
    val inf = androidx.compose.animation.core.rememberInfiniteTransition(label = "listeningDots")
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        for (i in 0..2) {
            // Each dot rises over 500 ms and then reverses. Start offsets of 0, 160 and 320 ms
            // make the dots pulse in sequence.
            val s by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(500), RepeatMode.Reverse, StartOffset(i * 160)), label = "dot$i")
            Box(
                Modifier
                    .size(7.dp)
                    .graphicsLayer {
                        // Scaled in a graphics layer, so the 7dp layout slots and the row spacing
                        // stay fixed while the dots pulse.
                        val scale = 0.45f + 0.55f * s
                        scaleX = scale; scaleY = scale
                        alpha = 0.4f + 0.6f * s
                    }
                    .clip(CircleShape)
                    .background(color),
            )
        }
    }
}

/** 覆盖底行圆按钮:64dp 圆钮 + 8dp 间距标签;激活时放大 1.22,rotate 时图标转 90° */
@Composable
private fun HoldRoundButton(icon: ImageVector, label: String, active: Boolean, fill: Color, iconTint: Color, rotate: Boolean, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    val dark = LocalAppDark.current
    val inactiveBg = if (dark) Color(0xFF2C2C30) else Color.White // 非激活态按钮底色
    // Damping ratio 0.55 gives a visible overshoot. stiffnessOf(0.26f) is about 584, so the spring
    // is slightly quicker than the 0.3 springs above.
    val springSpec = spring<Float>(0.55f, stiffnessOf(0.26f))
    val s by animateFloatAsState(if (active) 1.22f else 1f, springSpec, label = "holdBtnScale")
    // Rotates only when the button is both active and rotate is set. The overlay sets rotate only
    // on the cancel button.
    val r by animateFloatAsState(if (active && rotate) 90f else 0f, springSpec, label = "holdBtnRot")
    val bg by animateColorAsState(if (active) fill else inactiveBg, tween(160), label = "holdBtnFill")
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Scale is applied in a graphics layer, so the 1.22 grow does not change the 64dp layout
        // size, and the label and centredAt placement do not move.
        Box(
            modifier = Modifier
                .size(64.dp)
                .graphicsLayer { scaleX = s; scaleY = s }
                .shadow(if (active) 14.dp else 5.dp, CircleShape, ambientColor = if (active) fill else Color.Black, spotColor = if (active) fill else Color.Black)
                .clip(CircleShape)
                .background(bg)
                .border(0.5.dp, Color.White.copy(alpha = if (active) 0f else 0.18f), CircleShape), // 非激活时的细白描边
            contentAlignment = Alignment.Center,
        ) {
            // The icon uses the caller's tint when active and a muted theme colour otherwise. The
            // label doubles as the content description.
            Icon(icon, contentDescription = label, tint = if (active) iconTint else colors.onSurfaceVariant, modifier = Modifier.size(25.dp).graphicsLayer { rotationZ = r })
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = if (active) fill else colors.onSurfaceVariant, fontSize = 13.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
    }
}

// 子项水平居中、纵向以 centerY 为中心,并钳在容器高度内
@Composable
private fun CenteredClamp(centerY: Dp, modifier: Modifier, content: @Composable () -> Unit) {
    // The policy is rebuilt only when centerY changes. Only the first child is measured and
    // placed; any further children are ignored.
    val measure = remember(centerY) {
        androidx.compose.ui.layout.MeasurePolicy { ms, cs ->
            val pl = ms.firstOrNull()?.measure(Constraints(maxWidth = cs.maxWidth, maxHeight = cs.maxHeight))
            layout(cs.maxWidth, cs.maxHeight) {
                pl?.let { p ->
                    val y = (centerY.roundToPx() - p.height / 2).coerceIn(0, kotlin.math.max(0, cs.maxHeight - p.height))
                    p.place((cs.maxWidth - p.width) / 2, y)
                }
            }
        }
    }
    Layout(content, modifier, measure)
}

/** 由响应时长换算弹簧刚度:(2π / response)² */
internal fun stiffnessOf(response: Float): Float {
    // Uses the undamped relation stiffness = (2π/response)², so response is the period in seconds.
    // For example, 0.3 gives about 438.6 and 0.26 gives about 584.
    val k = 2f * Math.PI / response
    return (k * k).toFloat()
}
