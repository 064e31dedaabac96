/*
 * Provides the building blocks for the sign-in, sign-up and code-verification screens: color
 * accessors over the Claw palette, a full-screen soft-glow backdrop, a header, input bars, a
 * six-cell code entry, buttons, links and a resend row. The phone and text inputs share one shell
 * row and one bare BasicTextField, so height, corners, fill and the dark-mode outline stay the
 * same while each field picks its own keyboard options and filtering. Apart from the focus flag in
 * AuthCodeBoxes and the remembered SmsCountdown, the components hold no state of their own. Values
 * come in as parameters and edits go out through callbacks, so validation, submission and
 * countdown timing stay with the caller.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.R

// ── auth 页的视觉系统 ───────────────────────────────────────────────────────
// 登录/注册/验证码页专用。流光渐变底 + 圆角输入条 + 6 格验证码。
//   - 流光只在背景出现，不溅到按钮/表单；CTA 用 primary 实色，不流光渐变。

/** 走 Claw token，auth 页跟随日夜主题。*/
@Composable
fun authInk(): Color = Claw.colors.ink

@Composable
fun authInk2(): Color = Claw.colors.ink2

@Composable
fun authInk3(): Color = Claw.colors.ink3

@Composable
fun authFill(): Color = Claw.colors.fill

@Composable
fun authGround(): Color = Claw.colors.ground

/**
 * 柔和「光团」背景 —— 铺在全屏最底下。
 * 几团大半径渐变色晕，强度随 [LocalAppDark] 切换明暗；主色用 material primary，
 * 跟随正在用的主题。全是低对比柔光，不抢输入条的对比。
 */
@Composable
fun AuthBackdrop(modifier: Modifier = Modifier) {
    // Theme values are read before Canvas because its draw lambda is not a composable scope and
    // cannot call authGround or MaterialTheme.
    val dark = LocalAppDark.current
    val ground = authGround()
    val primary = MaterialTheme.colorScheme.primary
    Canvas(modifier.fillMaxSize().background(ground)) {
        // Blob offsets are measured from the canvas center, so the pattern stays centered on any
        // screen size.
        val cx = size.width / 2f
        val cy = size.height / 2f
        // 红调 + 用户当前主题主色 + 暖橙，半径给大、alpha 给弱，光晕感。
        val strengthHigh = if (dark) 0.30f else 0.14f
        val strengthMain = if (dark) 0.32f else 0.16f
        val strengthLow = if (dark) 0.16f else 0.09f
        // Radii and offsets are given in dp-like units and scaled by density inside backdropBlob;
        // where blobs overlap, later calls draw over earlier ones.
        backdropBlob(cx, cy, Color(0xFFDB3829), strengthHigh, radius = 290f, dx = -120f, dy = -230f)
        backdropBlob(cx, cy, primary, strengthMain, radius = 320f, dx = 140f, dy = 70f)
        backdropBlob(cx, cy, Color(0xFFFF9500), strengthLow, radius = 230f, dx = -90f, dy = 340f)
    }
}

private fun DrawScope.backdropBlob(
    cx: Float,
    cy: Float,
    color: Color,
    alpha: Float,
    radius: Float,
    dx: Float,
    dy: Float,
) {
    // Multiplying by density turns dp-style offsets into pixels; for example, dx = 140 at density
    // 3 places the center 420 px right of cx.
    val center = Offset(cx + dx * density, cy + dy * density)
    val r = radius * density
    // The three evenly spaced stops fade from full alpha at the center, to 45% of it at half the
    // radius, to transparent at r. Drawing the circle with the same center and radius ends the
    // shape exactly where the gradient becomes transparent, so no hard rim shows.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color.copy(alpha = alpha), color.copy(alpha = alpha * 0.45f), Color.Transparent),
            center = center,
            radius = r,
        ),
        radius = r,
        center = center,
    )
}

/** 头部：可选品牌 mark + 大标题 + 灰字副标题，居中。 */
@Composable
fun AuthHeader(
    title: String,
    subtitle: String,
    showMark: Boolean = true,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // When showMark is false the spacer is skipped as well, so the title starts the column
        // with no extra gap.
        if (showMark) {
            Image(
                painter = painterResource(R.drawable.brand_mark),
                contentDescription = null,
                modifier = Modifier.size(84.dp).clip(RoundedCornerShape(20.dp)),
            )
            Spacer(Modifier.height(18.dp))
        }
        Text(title, color = authInk(), fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(
            subtitle,
            color = authInk2(),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** 通用输入条：高 54、圆角 14、fill 填充，单元格内是无装饰 TextField。 */
@Composable
private fun AuthFieldShell(content: @Composable RowScope.() -> Unit) {
    val dark = LocalAppDark.current
    // Clip comes before background and border so the fill and stroke follow the 14dp corners, and
    // padding comes last so it only insets the content.
    Row(
        Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(authFill())
            // 浅微描边：dark 下露一道 8% 白，浅色仍是 0——不抢白纸那一层 fill 的对比，
            // 但夜里跟 ground 黑平的输入条有了轮廓，唤出来。
            .border(1.dp, Color.White.copy(alpha = if (dark) 0.08f else 0f), RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) { content() }
}

/** 手机号输入条：固定前缀 +86 + 竖分隔线 + 数字输入 + 清空钮。
 *  输入只保留数字，视觉多一条前缀栏。 */
@Composable
fun AuthPhoneField(
    phone: String,
    onChange: (String) -> Unit,
    focus: FocusRequester,
    onDone: () -> Unit = {},
) {
    // Left to right, the bar holds the fixed prefix, a 1dp divider, the input weighted to take all
    // remaining width, and then the clear icon.
    AuthFieldShell {
        Text("+86", color = authInk2(), fontSize = 17.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.width(12.dp))
        Box(
            Modifier
                .width(1.dp)
                .height(22.dp)
                .background(MaterialTheme.colorScheme.outline)
        )
        Spacer(Modifier.width(12.dp))
        // Every edit passes through PhoneRule.digitsOnly before reaching the caller, and the field
        // then re-renders from the value the caller stores.
        AuthBareInput(
            value = phone,
            onChange = { onChange(PhoneRule.digitsOnly(it)) },
            placeholder = "手机号",
            options = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            modifier = Modifier.weight(1f).focusRequester(focus),
            onDone = onDone,
        )
        // The clear icon appears only for non-empty input, and tapping it sends an empty string
        // straight to onChange. Clip comes before clickable so the ripple is round, and the 6dp
        // inner padding leaves a 20dp glyph inside a 32dp tap target.
        if (phone.isNotEmpty()) {
            Icon(
                Icons.Filled.Cancel,
                contentDescription = "清空",
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { onChange("") }
                    .padding(6.dp),
                tint = authInk3(),
            )
        }
    }
}

/** 纯文本输入条（昵称/邀请码等）。可选右侧小字提示。 */
@Composable
fun AuthTextField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    focus: FocusRequester,
    trailingHint: String? = null,
) {
    AuthFieldShell {
        // These keyboard options only ask the keyboard for uppercase and no autocorrect; nothing
        // here changes the value, so onChange receives the text exactly as typed.
        AuthBareInput(
            value = value,
            onChange = onChange,
            placeholder = placeholder,
            options = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
            ),
            modifier = Modifier.weight(1f).focusRequester(focus),
        )
        // The hint comes after the weighted input, so it is pushed to the right edge of the bar.
        if (trailingHint != null) {
            Text(trailingHint, color = authInk3(), fontSize = 13.sp)
        }
    }
}

@Composable
private fun AuthBareInput(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    options: KeyboardOptions,
    modifier: Modifier,
    onDone: () -> Unit = {},
) {
    // The typed text and the placeholder both use 17sp, so swapping one for the other keeps the
    // same size in the bar.
    val style = TextStyle(color = authInk(), fontSize = 17.sp)
    val cursor = SolidColor(MaterialTheme.colorScheme.primary)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        textStyle = style,
        keyboardOptions = options,
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        cursorBrush = cursor,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn in the same Box as the inner field, only while value is
                // empty. inner() is called in every case, since that call is what renders the
                // editable text and cursor.
                if (value.isEmpty()) {
                    Text(placeholder, color = authInk3(), fontSize = 17.sp)
                }
                inner()
            }
        },
    )
}

/**
 * 6 格验证码：视觉是 6 个方块单元格，输入是隐形单 BasicTextField 接管。
 * 聚焦格用 primary 描边表达「当前输入位」，不溅流光。
 */
@Composable
fun AuthCodeBoxes(
    code: String,
    onChange: (String) -> Unit,
    focus: FocusRequester,
    onFilled: () -> Unit,
) {
    // focused mirrors the hidden field's focus, so a cell is outlined only while this field has
    // focus.
    var focused by remember { mutableStateOf(false) }
    val primary = MaterialTheme.colorScheme.primary
    val options = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
    // A transparent cursor and transparent text hide the real field; the user sees only the six
    // cells from decorationBox, while the field still takes the keystrokes.
    val cursor = SolidColor(Color.Transparent)
    val style = TextStyle(color = Color.Transparent)
    // The focus requester and the focus listener are attached to the field itself, so focus
    // requested through focus also drives the cell highlight.
    val overlayModifier = Modifier
        .fillMaxWidth()
        .focusRequester(focus)
        .onFocusChanged { focused = it.isFocused }
    // onValueChange drops non-digits and keeps at most six characters; for example, pasting
    // "12a3456789" yields "123456". onChange fires only when the cleaned value differs from code,
    // so a rejected keystroke produces no callback.
    BasicTextField(
        value = code,
        onValueChange = { raw ->
            val clean = raw.filter { it.isDigit() }.take(6)
            if (clean != code) {
                onChange(clean)
                // onFilled fires on the edit that brings the length to six. Because unchanged
                // values are ignored above, extra keystrokes on a full code do not fire it again,
                // but deleting a digit and retyping it does.
                if (clean.length == 6) onFilled()
            }
        },
        modifier = overlayModifier,
        textStyle = style,
        keyboardOptions = options,
        cursorBrush = cursor,
        decorationBox = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The cells are rebuilt from code on each recomposition: cell i shows code[i], or
                // stays blank when the code is shorter than i + 1.
                for (i in 0 until 6) {
                    // The active cell is the next one to fill, capped at index 5 so a full code
                    // keeps the last cell outlined; "123" highlights cell 3, and "123456"
                    // highlights cell 5.
                    val active = focused && i == code.length.coerceAtMost(5)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(58.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(authFill())
                            .border(
                                width = 1.5.dp,
                                color = if (active) primary else Color.Transparent,
                                shape = RoundedCornerShape(12.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = code.getOrNull(i)?.toString() ?: "",
                            color = authInk(),
                            fontSize = 26.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.SansSerif,
                        )
                    }
                }
            }
        },
    )
}

/** 主题主色实心大按钮（onPrimary 字色）。loading 时显 spinner 替标题。 */
@Composable
fun AuthPrimaryButton(
    title: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val primary = MaterialTheme.colorScheme.primary
    // pressable 带按压缩放；禁用时整颗降透明度。
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .pressable(enabled = enabled && !loading, pressedScale = 0.97f, onClick = onClick)
            .alpha(if (enabled) 1f else 0.35f)
            .clip(RoundedCornerShape(14.dp))
            .background(primary),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the title. Presses are off while loading, but the alpha depends
        // only on enabled, so a loading button stays fully opaque and ignores taps.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                title,
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** 页脚文字链：highlighted=true 用 primary 强色（确认动作），false 用次级灰。 */
@Composable
fun AuthLinkButton(title: String, highlighted: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip comes before clickable to keep the ripple inside the 8dp corners; the padding after
    // clickable widens the tap area 6dp beyond the text on each side.
    Text(
        title,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        color = if (highlighted) MaterialTheme.colorScheme.primary else authInk2(),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** 行内错误提示（语义红）。空白时调用方自行条件渲染。 */
@Composable
fun AuthErrorText(text: String) {
    // The color comes from badgeColor(), so error text shares the badge color.
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = badgeColor(),
        fontSize = 13.5.sp,
    )
}

/** 底部法律一行：可点 link（用户协议 / 隐私政策）。LinkAnnotation 接管跳转。 */
@Composable
fun AuthLegalLine(prefix: String) {
    val linkColor = MaterialTheme.colorScheme.primary
    val styles = TextLinkStyles(SpanStyle(color = linkColor))
    Text(
        text = buildAnnotatedString {
            // A space follows the prefix, and the two labels are joined by a connector. Each
            // withLink wraps only its own label, so only that span opens its URL when tapped,
            // colored through styles.
            append("$prefix ")
            withLink(LinkAnnotation.Url("https://app.example/terms", styles)) { append("用户协议") }
            append(" 与 ")
            withLink(LinkAnnotation.Url("https://app.example/privacy", styles)) { append("隐私政策") }
        },
        modifier = Modifier.fillMaxWidth(),
        color = authInk3(),
        fontSize = 12.5.sp,
        textAlign = TextAlign.Center,
    )
}

/** 验证码重发行：「没收到? X 秒后可重新发送」/「重新发送」。 */
@Composable
fun AuthResendRow(countdown: Int, sending: Boolean, resend: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("没收到验证码?", color = authInk2(), fontSize = 14.sp)
        // The row switches on countdown alone: any positive value shows the seconds left, and zero
        // or below shows the resend link. The link stays visible while sending, but its clickable
        // is disabled, so taps during a request do nothing.
        if (countdown > 0) {
            Text(" ${countdown} 秒后可重新发送", color = authInk3(), fontSize = 14.sp)
        } else {
            // minimumInteractiveComponentSize 把点击区扩到 48dp，文字视觉不变。
            Text(
                "重新发送",
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(enabled = !sending, onClick = resend)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
fun rememberSmsCountdown(): SmsCountdown {
    // remember keeps one SmsCountdown per call site for as long as it stays in composition; Tick()
    // runs on every recomposition of this function before the same instance is returned.
    val s = remember { SmsCountdown() }; s.Tick(); return s
}
