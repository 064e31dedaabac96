/*
 * Draws a summary card with Jetpack Compose. SummaryCardView puts its content inside CardSurface,
 * a rounded, tinted and bordered box that can carry a left accent bar. Inside it shows an optional
 * title row with a badge icon, then the conclusion text, then a hairline and a MetricRow when
 * there are metrics. Every text size is multiplied by the chat font scale, and the baseline
 * padding helpers use the same scale, so metric slots grow with their text. Colors come from
 * Claw.colors.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.goldclaw.clawdesk.cards.SummaryCard
import vip.goldclaw.clawdesk.cards.SummaryCards

// Summary card: tinted surface with a left edge accent, WbSunny/Verified badge,
// headline, value-over-label metrics. The envelope rules live in [SummaryCards];
// this renders an already-valid model.

val CARD_MAX_WIDTH = 540.dp
/**
 * CardSurface uses one shape for both the clip and the border, so the border follows the clipped
 * corners.
 */
val CARD_CORNER = 14.dp

/**
 * Both metric Texts share this style; their explicit fontSize, weight and color are applied on top
 * of it.
 */
val METRIC_TEXT_STYLE = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

// Baseline-locked placement: metric labels line up across cells and a long value can
// never push its column's label.
fun Modifier.metricValueBaseline(scale: Float) = paddingFromBaseline(
    top = (26f * scale).sp,
    bottom = (7f * scale).sp,
)

/**
 * The label slot is 18sp from its top to the first baseline and 5sp below the last baseline,
 * scaled linearly. At scale 1.5 these become 27sp and 7.5sp; the value slot's 26/7 becomes
 * 39/10.5.
 */
fun Modifier.metricLabelBaseline(scale: Float) = paddingFromBaseline(
    top = (18f * scale).sp,
    bottom = (5f * scale).sp,
)

@Composable
fun CardSurface(
    modifier: Modifier = Modifier,
    accented: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Colors are read once per composition, and the draw lambdas below capture them.
    val c = Claw.colors
    val shape = RoundedCornerShape(CARD_CORNER)
    Box(
        modifier
            .widthIn(max = CARD_MAX_WIDTH)
            .clip(shape)
            .background(c.elevated)
            .then(
                if (accented) Modifier.drawWithContent {
                    // The content is drawn first, so the 3dp accent strip covers the inner content
                    // and the left edge of the border. The strip sits inside the earlier clip, so
                    // its corners are rounded with the card.
                    drawContent()
                    drawRect(
                        color = c.accent,
                        size = size.copy(width = 3.dp.toPx()),
                    )
                } else Modifier,
            )
            .border(1.dp, c.hair, shape),
    ) { content() }
}

@Composable
fun MetricRow(metrics: List<Pair<String, String>>, scale: Float) {
    val c = Claw.colors
    // The divider color is captured before drawBehind, because the draw lambda runs outside
    // composition.
    val hair = c.hair
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 5.dp),
    ) {
        // Each column has weight 1f, so with three metrics each one takes a third of the width.
        // Every column after the first draws a 1dp divider on its own left edge, so no divider
        // appears before the first cell.
        metrics.forEachIndexed { i, (label, value) ->
            Column(
                Modifier
                    .weight(1f)
                    .then(
                        if (i > 0) Modifier.drawBehind {
                            // The divider stops 2dp short of the top and bottom. On a 60px-tall
                            // cell at density 2 it runs from y=4 to y=56.
                            val inset = 2.dp.toPx()
                            drawLine(
                                color = hair,
                                start = Offset(0f, inset),
                                end = Offset(0f, size.height - inset),
                                strokeWidth = 1.dp.toPx(),
                            )
                        } else Modifier,
                    )
                    .padding(horizontal = 14.dp),
            ) {
                // Baseline arithmetic fixes slot heights; includeFontPadding=false removes
                // the extra font padding around values and labels.
                Text(
                    value,
                    modifier = Modifier.metricValueBaseline(scale),
                    fontSize = (20.5f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = METRIC_TEXT_STYLE,
                )
                // The value is placed above the label. Each one is a single line, so a long value
                // is cut with an ellipsis and does not wrap.
                Text(
                    label,
                    modifier = Modifier.metricLabelBaseline(scale),
                    fontSize = (14f * scale).sp,
                    color = c.ink2,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = METRIC_TEXT_STYLE,
                )
            }
        }
    }
}

@Composable
fun SummaryCardView(card: SummaryCard, modifier: Modifier = Modifier) {
    val c = Claw.colors
    // This scale sets the text sizes, the icon size and the metric baselines.
    val scale = LocalChatFontScale.current

    CardSurface(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = SummaryCards.accessibilityLabel(card)
        },
    ) {
        Column {
            Column(
                // Bottom padding depends on whether a metric band follows the text block.
                Modifier.padding(
                    start = 16.dp, top = 13.dp, end = 16.dp,
                    bottom = if (card.metrics.isEmpty()) 14.dp else 12.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With a null title, no row is drawn and the conclusion becomes the first child of
                // the spaced column.
                card.title?.let { title ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (card.isPlatform) Icons.Outlined.WbSunny else Icons.Outlined.Verified,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp * scale),
                            tint = c.accent,
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            title,
                            fontSize = (14.5f * scale).sp,
                            fontWeight = FontWeight.Medium,
                            color = c.ink2,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Text(
                    card.conclusion,
                    fontSize = (19f * scale).sp,
                    lineHeight = (27f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // This check matches the bottom padding choice above: 12dp when the divider and metric
            // band follow, 14dp when the text block ends the card.
            if (card.metrics.isNotEmpty()) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.hair))
                // Metrics become label-to-value pairs; MetricRow takes each pair apart in that
                // order.
                MetricRow(card.metrics.map { it.label to it.value }, scale)
            }
        }
    }
}
