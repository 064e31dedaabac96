/*
 * Builds the app's Compose controls, each coloured from Claw.colors and switching some fills
 * between light and dark. Press feedback comes from one MutableInteractionSource per control: its
 * pressed state drives an animated scale and alpha layer, and the same source is handed to the
 * click handler or Material component, so one touch both animates and clicks. Haptics come from a
 * LaunchedEffect keyed on that pressed state. The switch, text field, slider, spinner and dialog
 * wrap Material 3 components and change only colours and shapes. The chip, segmented control and
 * check are built from Boxes plus the pressable modifier, and all their selection state stays with
 * the caller.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

// ═══════════════════════════════════════════════════════════════════
//  Controls — the Claw-skinned component layer.
//  Press-scaled buttons, tinted switches, check marks, fields, chips,
//  a capsule segmented control, a slider and a dialog — all tinted
//  by the accent and aware of light/dark.
// ═══════════════════════════════════════════════════════════════════

/**
 * Press-responsive interaction: scales down while pressed, springs
 * back on release. Built on a shared [MutableInteractionSource] so a
 * single press drives the whole [Modifier.then] chain — the scale and
 * the click affordance.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.pressable(
    enabled: Boolean = true,
    haptic: Boolean = false,
    pressedScale: Float = 0.92f,
    label: String? = null,
    role: androidx.compose.ui.semantics.Role? = Role.Button,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier {
    // remember keeps one source across recompositions. A fresh source on each recomposition would
    // drop the pressed state and split the scale animation from the clickable that reports
    // presses.
    val source = remember { MutableInteractionSource() }
    val feedback = LocalHapticFeedback.current
    val pressed by source.collectIsPressedAsState()
    // Keying on pressed restarts the effect on every press change, but the check fires the haptic
    // only when a press begins, never on release, and never when haptic is false.
    LaunchedEffect(pressed) {
        if (pressed && haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
    // pressScale is called on this modifier, so base is the caller's chain plus the scale layer.
    // The clickable is appended after it, so it sits inside the scaled layer.
    val base = pressScale(source, pressedScale)
    // Both branches pass the shared source and indication = null, so the only visible press
    // feedback is the scale and alpha from pressScale, with no ripple.
    return base.then(
        if (onLongClick != null) {
            // combinedClickable is chosen only when a long-click handler exists, which is why the
            // function needs the ExperimentalFoundationApi opt-in.
            Modifier.combinedClickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClickLabel = label,
                role = role,
                onLongClick = onLongClick,
                onClick = onClick,
            )
        } else {
            Modifier.clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClickLabel = label,
                role = role,
                onClick = onClick,
            )
        },
    )
}

/**
 * Press-scale only. Use when the click affordance is already provided
 * by a Material component (e.g. inside a [androidx.compose.material3.Card]
 * or [androidx.compose.material3.Surface] with `onClick`).
 */
@Composable
fun Modifier.pressScale(
    source: MutableInteractionSource,
    pressedScale: Float = 0.92f,
): Modifier {
    // This only changes if the same source is also given to whatever handles the touch. A source
    // no clickable uses never reports pressed, and the layer stays at full size.
    val pressed by source.collectIsPressedAsState()
    // s runs from 0 (rest) to 1 (pressed). Pressing uses a quick 90 ms tween. Release uses an
    // underdamped spring (damping 0.55), so s briefly overshoots below 0 and the control bounces
    // slightly past full size.
    val s by animateFloatAsState(
        if (pressed) 1f else 0f,
        if (pressed) tween(90) else spring(
            dampingRatio = 0.55f,
            stiffness = 385f,
        ),
        label = "press",
    )
    // With pressedScale 0.92, s = 1 gives a scale of 1 − 0.08 × 1 = 0.92. During the release
    // overshoot, s = −0.1 gives 1.008.
    return graphicsLayer {
        scaleX = 1f - (1f - pressedScale) * s
        scaleY = 1f - (1f - pressedScale) * s
        // The clamp keeps the spring overshoot from pushing alpha above 1. s = 1 gives 0.85 alpha,
        // and any negative s clamps to 0, giving 1.
        alpha = 1f - 0.15f * s.coerceIn(0f, 1f)
    }
}

/** Accent-filled capsule button — the primary CTA. */
@Composable
fun ClawButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = CircleShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(
        disabledContainerColor = Claw.colors.accent.copy(alpha = 0.35f),
        disabledContentColor = Claw.colors.onAccent.copy(alpha = 0.85f),
    ),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    haptic: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // One source is shared by the Material Button and pressScale, so the Button's own press
    // handling and the shrink come from the same touch.
    val source = remember { MutableInteractionSource() }
    val feedback = LocalHapticFeedback.current
    val pressed by source.collectIsPressedAsState()
    LaunchedEffect(pressed) {
        if (pressed && haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
    // Only the disabled colours in the default come from the Claw accent. The enabled colours fall
    // back to ButtonDefaults, that is, the Material theme. elevation = null removes the button
    // shadow, and the press scale here is a gentler 0.96.
    Button(
        onClick = onClick,
        modifier = modifier.pressScale(source, pressedScale = 0.96f),
        enabled = enabled,
        shape = shape,
        colors = colors,
        elevation = null,
        contentPadding = contentPadding,
        interactionSource = source,
        content = content,
    )
}

/** Secondary action — quiet fill, accent-safe for any surface. */
@Composable
fun ClawSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = CircleShape,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    val c = Claw.colors
    // Delegates to ClawButton with quiet fill2/ink colours and haptic fixed to false, whatever the
    // caller wants.
    ClawButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = c.fill2,
            contentColor = c.ink,
            disabledContainerColor = c.fill2.copy(alpha = 0.6f),
            disabledContentColor = c.ink3,
        ),
        contentPadding = contentPadding,
        haptic = false,
        content = content,
    )
}

/**
 * Bare icon button — ≥48dp tap target, press-scaled, springs back.
 */
@Composable
fun ClawIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    haptic: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The ambient colour is read before the Box, so the disabled dimming below is relative to
    // whatever colour the caller provides.
    val contentColor = LocalContentColor.current
    // minimumInteractiveComponentSize reserves at least 48dp of layout, while size(40) and
    // pressable after it make the press-scaled content box 40dp.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .size(40.dp)
            .pressable(
                enabled = enabled,
                haptic = haptic,
                pressedScale = 0.88f,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled content is drawn at 38% of the caller's colour alpha, and pressable is disabled
        // too, so clicks are ignored.
        CompositionLocalProvider(
            LocalContentColor provides
                if (enabled) contentColor else contentColor.copy(alpha = 0.38f),
        ) { content() }
    }
}

/** Circular icon button with a filled chip. */
@Composable
fun RoundIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    color: Color = Claw.colors.fill,
    enabled: Boolean = true,
    haptic: Boolean = true,
    label: String? = null,
    content: @Composable () -> Unit,
) {
    // Unlike ClawIconButton, pressable comes before size, clip and background, so the scale layer
    // shrinks the filled circle together with its content. Haptic defaults to on here.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .pressable(
                enabled = enabled,
                haptic = haptic,
                pressedScale = 0.88f,
                label = label,
                onClick = onClick,
            )
            .size(size)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        // Content colour is forced to ink, overriding the caller's, and it is not dimmed when
        // enabled is false.
        CompositionLocalProvider(LocalContentColor provides Claw.colors.ink) {
            content()
        }
    }
}

/**
 * Accent-tinted Material 3 switch with haptic feedback on change.
 */
@Composable
fun ClawSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = Claw.colors
    val feedback = LocalHapticFeedback.current
    // Thumb colour is chosen from the accent's luminance so the thumb stays visible on the checked
    // track. A near-white accent above 0.8 gets a black thumb, and any darker accent gets white.
    val thumbOnAccent = if (c.accent.luminance() > 0.8f) Color.Black else Color.White
    // The unchecked track is one fixed grey, more opaque in dark mode (0.36) than in light mode
    // (0.2).
    val trackOff = Color(0xFF787880).copy(alpha = if (c.dark) 0.36f else 0.2f)
    // The callback is wrapped only when present. A null onCheckedChange stays null, which
    // Material's Switch treats as not toggleable, so no haptic can fire either.
    val guardedChange: ((Boolean) -> Unit)? = onCheckedChange?.let { change ->
        { value: Boolean ->
            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // The haptic fires before the new value is handed on, once for every change the Switch
            // reports.
            change(value)
        }
    }
    // Every border colour is transparent, so the switch's look comes from the track and thumb
    // fills alone.
    Switch(
        checked = checked,
        onCheckedChange = guardedChange,
        modifier = modifier,
        // An empty thumb content keeps the thumb full-size in both states.
        thumbContent = {},
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = thumbOnAccent,
            checkedTrackColor = c.accent,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = trackOff,
            uncheckedBorderColor = Color.Transparent,
            disabledCheckedThumbColor = thumbOnAccent.copy(alpha = 0.8f),
            disabledCheckedTrackColor = c.accent.copy(alpha = 0.4f),
            disabledCheckedBorderColor = Color.Transparent,
            disabledUncheckedThumbColor = Color.White.copy(alpha = 0.8f),
            disabledUncheckedTrackColor = trackOff.copy(alpha = 0.5f),
            disabledUncheckedBorderColor = Color.Transparent,
        ),
    )
}

/** Filled field with a soft recessed surface. */
@Composable
fun ClawTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    shape: Shape = RoundedCornerShape(12.dp),
) {
    // Every parameter passes straight through to Material's TextField, and only the colours are
    // replaced. maxLines defaults from singleLine: true gives 1, false gives Int.MAX_VALUE.
    val c = Claw.colors
    // All four indicator colours are transparent, so no underline is drawn. An error shows only
    // through badge-coloured label and supporting text, and the container stays c.field.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        isError = isError,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        visualTransformation = visualTransformation,
        shape = shape,
        colors = TextFieldDefaults.colors(
            focusedTextColor = c.ink,
            unfocusedTextColor = c.ink,
            disabledTextColor = c.ink3,
            focusedContainerColor = c.field,
            unfocusedContainerColor = c.field,
            disabledContainerColor = c.field.copy(alpha = 0.6f),
            errorContainerColor = c.field,
            cursorColor = c.accent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            errorIndicatorColor = Color.Transparent,
            focusedLeadingIconColor = c.ink3,
            unfocusedLeadingIconColor = c.ink3,
            focusedLabelColor = c.ink3,
            unfocusedLabelColor = c.ink3,
            disabledLabelColor = c.ink3,
            errorLabelColor = c.badge,
            focusedTrailingIconColor = c.ink3,
            unfocusedTrailingIconColor = c.ink3,
            focusedPlaceholderColor = c.ink3,
            unfocusedPlaceholderColor = c.ink3,
            disabledPlaceholderColor = c.ink3,
            focusedSupportingTextColor = c.ink3,
            unfocusedSupportingTextColor = c.ink3,
            errorSupportingTextColor = c.badge,
        ),
    )
}

/** Capsule chip — selected state fills with the accent. */
@Composable
fun ClawChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = Claw.colors
    // The background animates between accent and field with Compose's default animation spec
    // whenever selected flips.
    val bg by animateColorAsState(
        if (selected) c.accent else c.field,
        label = "chip",
    )
    // Haptic is always on and the role is RadioButton. onClick fires even when the chip is already
    // selected, so de-duplicating selections is left to the caller.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .pressable(
                enabled = enabled, haptic = true, pressedScale = 0.94f,
                role = Role.RadioButton, onClick = onClick,
            )
            .heightIn(min = 34.dp)
            .clip(CircleShape)
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Colour precedence puts selected first, so a disabled but selected chip still uses
        // onAccent. Weight resolves to SemiBold when selected and to Normal otherwise.
        Text(
            text = label,
            color = when {
                selected -> c.onAccent
                enabled -> c.ink
                else -> c.ink3
            },
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium.let { if (selected) it else FontWeight.Normal },
        )
    }
}

/**
 * Capsule segmented control: a tinted track with a raised pill behind
 * the selected option. Tapping an unselected segment selects it.
 */
@Composable
fun <K> ClawSegmented(
    options: List<Pair<K, String>>,
    selected: K,
    onSelect: (K) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Claw.colors

    // The raised pill behind the active option is a fixed dark grey in dark mode and white in
    // light mode.
    val trackFill = if (c.dark) Color(0xFF5A5A5E) else Color.White
    // The track is a translucent grey, slightly stronger in dark mode (0.24 alpha) than light
    // (0.12).
    val trackStroke = Color(0xFF767680).copy(alpha = if (c.dark) 0.24f else 0.12f)

    // The outer Box is 48dp tall, giving each segment a full-height touch area, while the visible
    // track drawn inside it is only 34dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The track is a sibling drawn before the Row, so it sits under every segment and is
        // centred vertically by the outer Box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(trackStroke),
        )
        // Row and segments are 48dp tall, so the 30dp pill centres at a 9dp top offset and the
        // 34dp track at 7dp, leaving a 2dp inset. The 2dp side padding and spacing match that
        // inset horizontally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keys are compared with ==. If no key equals selected, no pill is drawn, and
            // duplicate keys equal to selected would all render as active.
            options.forEach { (key, label) ->
                val active = key == selected
                // weight(1f) splits the width equally. Tapping the active segment does nothing and
                // gives no haptic, so onSelect only ever receives a different key.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .pressable(
                            haptic = !active,
                            pressedScale = 0.96f,
                            role = Role.Tab,
                            onClick = { if (!active) onSelect(key) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The pill is drawn only inside the active segment and is not animated between
                    // segments; it simply appears under the new selection.
                    if (active) {
                        // shadow comes before clip, so the 1.5dp shadow is drawn outside the
                        // rounded clip rather than cut off by it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(30.dp)
                                .shadow(
                                    elevation = 1.5.dp,
                                    shape = RoundedCornerShape(7.dp),
                                )
                                .clip(RoundedCornerShape(7.dp))
                                .background(trackFill),
                        )
                    }
                    // The label is declared after the pill in the same Box, so it draws on top of
                    // it.
                    Text(
                        text = label,
                        color = c.ink,
                        fontSize = 13.5.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Rounded Check: checkbox with press-scale and a colour fill.
 */
@Composable
fun ClawCheck(
    checked: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    val c = Claw.colors
    // Without a callback the check has no click handling, role or 48dp minimum size; it is then
    // just a visual indicator at its own size.
    val wrapped = if (onCheckedChange != null) {
        // onClick passes !checked and holds no state, so the mark changes only when the caller
        // feeds the new value back in.
        modifier
            .minimumInteractiveComponentSize()
            .pressable(
                haptic = true, pressedScale = 0.85f,
                role = Role.Checkbox, onClick = { onCheckedChange(!checked) },
            )
    } else modifier
    Box(
        modifier = wrapped,
        contentAlignment = Alignment.Center,
    ) {
        // Checked fills the circle with the accent, and unchecked draws a 1.5dp ink3 ring on a
        // clear centre.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .then(
                    if (checked) Modifier.background(c.accent)
                    else Modifier.border(1.5.dp, c.ink3, CircleShape)
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                // The tick is 68% of the circle, so the default 22dp circle gets a tick of about
                // 15dp.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.68f),
                    tint = c.onAccent,
                )
            }
        }
    }
}

/** Minimal indeterminate spinner. */
@Composable
fun ClawSpinner(
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    color: Color = Claw.colors.ink2,
) {
    // No progress value is passed, so the indicator is indeterminate. The track is transparent,
    // leaving only the 2dp moving arc.
    CircularProgressIndicator(
        modifier = modifier.size(size),
        color = color,
        strokeWidth = 2.dp,
        trackColor = Color.Transparent,
    )
}

/**
 * Accent-tinted M3 slider: white thumb, accent active track and a
 * quiet fill for the inactive track.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClawSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    range: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    val c = Claw.colors
    // One colour set is built and passed to both Slider and the custom Track, so the track's
    // accent and fill2 stay in step. The custom thumb lambda draws its own white circle.
    val sliderColors = SliderDefaults.colors(
        thumbColor = Color.White,
        activeTrackColor = c.accent,
        activeTickColor = c.onAccent.copy(alpha = 0.7f),
        inactiveTrackColor = c.fill2,
        inactiveTickColor = c.ink3,
        disabledActiveTrackColor = c.ink3,
        disabledInactiveTrackColor = c.fill2,
    )
    // steps counts the stops between the ends. For example, range 0..1 with steps = 3 allows 0,
    // 0.25, 0.5, 0.75 and 1, and steps = 0 is continuous.
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        valueRange = range,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        colors = sliderColors,
        thumb = {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .shadow(elevation = 3.dp, shape = CircleShape)
                    .background(Color.White, CircleShape),
            )
        },
        track = { sliderState ->
            // Slim 4dp track with no thumb gap and no stop indicator.
            SliderDefaults.Track(
                sliderState = sliderState,
                modifier = Modifier.height(4.dp),
                enabled = enabled,
                colors = sliderColors,
                drawStopIndicator = null,
                thumbTrackGapSize = 0.dp,
                trackInsideCornerSize = 2.dp,
            )
        },
    )
}

/**
 * The Claw-skinned M3 [AlertDialog]: elevated surface, 22dp corners,
 * a centred semibold title and a softer body text style.
 */
@Composable
fun ClawAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    val c = Claw.colors
    // Slots are wrapped only when supplied, so a null title or text stays null and AlertDialog
    // leaves that slot out. The full-width centred Box plus TextAlign.Center centre wrapped titles
    // line by line.
    val styledTitle: (@Composable () -> Unit)? = if (title != null) {
        {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                ProvideTextStyle(
                    TextStyle(
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                    ),
                ) { title() }
            }
        }
    } else null
    // The body style sets only size and line height; ProvideTextStyle merges it into the current
    // text style, so other attributes are inherited.
    val styledText: (@Composable () -> Unit)? = if (text != null) {
        {
            ProvideTextStyle(
                TextStyle(
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                ),
            ) { text() }
        }
    } else null
    // tonalElevation 0 keeps the container exactly c.elevated without a tonal tint. The title is
    // ink and the body ink2, over 22dp corners.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        icon = icon,
        title = styledTitle,
        text = styledText,
        shape = RoundedCornerShape(22.dp),
        containerColor = c.elevated,
        titleContentColor = c.ink,
        textContentColor = c.ink2,
        tonalElevation = 0.dp,
        properties = properties,
    )
}
