package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.interFamily
import java.util.Locale

/**
 * Kavix primitive readable-sizing rule:
 *   - NO text rendered below 12sp.
 *   - Every requested size gets +1.5sp through [readable].
 *
 * These are deliberately NOT Compose Material 3 components, so every pixel of
 * the Kavix look is owned here.
 */

fun readable(size: Number): TextUnit =
    maxOf(size.toFloat() + 1.5f, 12f).sp

/** A field / eyebrow label. Always caps, muted by default, always tracked. */
@Composable
fun KLabel(
    text: String,
    color: Color = K.inkFaint,
    modifier: Modifier = Modifier,
) {
    // Locale.US keeps uppercasing stable across device locales. 10.5 + 1.5 lands exactly on the
    // 12sp floor.
    Text(
        text = text.uppercase(Locale.US),
        modifier = modifier,
        color = color,
        fontSize = readable(10.5),
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.1.em,
        lineHeight = 16.sp,
    )
}

/** A line of reading text: log lines, explanations, journal entries. lineHeight
 * is 1.45x the font size. */
@Composable
fun KBody(
    text: String,
    size: Int = 13,
    color: Color = K.ink,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
) {
    // Line height derives from the adjusted size, not the requested one. With the default 13, the
    // text is 14.5sp and the line height is 14.5 × 1.45 ≈ 21sp.
    val s = readable(size)
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = s,
        fontWeight = weight,
        lineHeight = (s.value * 1.45f).sp,
    )
}

/** A number / figure. Tabular so prices and tallies align. */
@Composable
fun KFigure(
    text: String,
    size: Int = 15,
    color: Color = K.ink,
    weight: FontWeight = FontWeight.SemiBold,
    modifier: Modifier = Modifier,
) {
    // The default 15 becomes 16.5sp, with a line height of 16.5 × 1.3 ≈ 21.5sp.
    val s = readable(size)
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = s,
        fontWeight = weight,
        fontFamily = interFamily,
        lineHeight = (s.value * 1.3f).sp,
        style = KavixType.tabular,
    )
}

/** Graphite hairline. [strong] = the touched boundary instead of the quiet one. */
@Composable
fun KRule(strong: Boolean = false, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth().height(1.dp).background(if (strong) K.lineStrong else K.line))
}

/** Status stamp. Filled with [color] when [filled]; otherwise [wash] with a
 * faded [color] ring. */
@Composable
fun KChip(
    text: String,
    color: Color,
    wash: Color,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    dot: Boolean = false,
    large: Boolean = false,
) {
    val shape = RoundedCornerShape(3.dp)
    Box(
        modifier = modifier
            .background(if (filled) color else wash, shape)
            .border(1.dp, if (filled) color else color.copy(alpha = 0.45f), RoundedCornerShape(3.dp))
            .padding(horizontal = if (large) 12.dp else 9.dp, vertical = if (large) 6.dp else 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (dot) KDot(if (filled) K.ground else color)
        // readable(10) gives 11.5, which the floor lifts to 12sp.
        Text(
            text = text.uppercase(Locale.US),
            color = if (filled) K.ground else color,
            fontSize = readable(if (large) 13 else 10),
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
        )
        }
    }
}

/** A quiet ruled section. No elevation, no shadow — a hairline and a fill.
 * [border] defaults to the strong line. */
@Composable
fun KPanel(
    modifier: Modifier = Modifier,
    border: Color = K.lineStrong,
    wash: Color = Color.Transparent,
    accent: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after the border, so content sits 13dp and 11dp inside the hairline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(wash, RoundedCornerShape(KDim.radius))
            .border(1.dp, border, RoundedCornerShape(KDim.radius))
            // A set accent draws a 3dp bar down the leading edge.
            .drawBehind { accent?.let { drawRect(it, size = Size(3.dp.toPx(), size.height)) } }
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        content = content,
    )
}

/** Label/value addendum row used inside a panel. */
@Composable
fun KRow(label: String, value: String, color: Color = K.ink, size: Int = 14) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KLabel(label)
        // The default size of 14 renders at 15.5sp.
        KFigure(value, size = size, color = color)
    }
}

/** Full-width control button — filled with the accent when [primary], otherwise
 * an accent-bordered outline. Dimmed when disabled. */
@Composable
fun KButton(text: String, primary: Boolean = true, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled button uses inkDim and drops the solid fill, so it always renders as a faded
    // outline.
    val ink = if (enabled) K.accent else K.inkDim
    // clickable comes before padding, so the padded 15dp band is part of the touch target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (primary && enabled) ink else Color.Transparent, RoundedCornerShape(KDim.radius))
            .border(1.dp, if (primary && enabled) ink else ink.copy(alpha = 0.6f), RoundedCornerShape(KDim.radius))
            .clickable(enabled = enabled) { onClick() }
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        // On a solid fill the text switches to ground, because ink text would match the fill.
        Text(
            text = text.uppercase(Locale.US),
            color = if (primary && enabled) K.ground else ink,
            fontSize = readable(13),
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
        )
    }
}

/** Thin meter filled to [fraction], clamped to 0..1. */
@Composable
fun KMeter(fraction: Float, tint: Color = K.accent) {
    Box(
        modifier = Modifier.fillMaxWidth().height(7.dp).background(K.panel, RoundedCornerShape(4.dp)),
    ) {
        // The fraction is clamped because fillMaxWidth only accepts 0..1. A value of 1.3 fills the
        // track, and -0.2 draws nothing.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(7.dp)
                .background(tint, RoundedCornerShape(4.dp)),
        )
    }
}

/** A rail of [total] ticks. The current step is the accent, earlier steps a
 * faded accent, later ones the plain line; when [halted], ticks up to [step]
 * turn bear. */
@Composable
fun KStateRail(step: Int, total: Int = 10, halted: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // If total is zero or negative, no ticks are drawn. If step is at or past total, every
        // tick is faded and none is the accent. A negative step leaves every tick plain.
        repeat(total) { i ->
            val tone = when {
                // The halted check comes first, so it overrides the accent. The tick at step
                // itself also turns bear.
                halted -> if (i <= step) K.bear else K.line
                i == step -> K.accent
                i < step -> K.accent.copy(alpha = 0.42f)
                else -> K.line
            }
            // weight(1f) gives every tick an equal share of the width left after the 2dp gaps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(3.dp)
                    .background(tone, RoundedCornerShape(2.dp)),
            )
        }
    }
}

/** A tiny state dot, for places where a chip would be too loud. */
@Composable
fun KDot(color: Color) {
    Box(modifier = Modifier.size(6.dp).background(color, CircleShape))
}

/** A small tabular status line. */
@Composable
fun KMono(text: String, color: Color = K.inkDim, size: Int = 10, modifier: Modifier = Modifier) {
    Text(text, modifier, color = color, fontSize = readable(size), fontFamily = interFamily, style = KavixType.tabular)
}
