/*
 * Shared Compose building blocks for the client screens: modifiers that paint card and glass
 * surfaces, a click target that dims while pressed, and composables for rows, headings, buttons,
 * chips, skeletons and sheets. The buttons here go through KitButton, which picks a filled or an
 * outlined look by whether a fill colour is given, and takes its press feedback from pressable.
 * Rows in an InsetGroup are separated by Rule, while the figure and status rows draw their own
 * Rule below themselves when first is true. The only state is what remember and the animation APIs
 * keep for press tracking, fades and pulses.
 */
package com.sellatia.trader.ui.client

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.data.HomeTile
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBackground
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBrandInk
import com.sellatia.trader.ui.FxChip
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxFieldLine
import com.sellatia.trader.ui.fxSelected
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.interFamily
import com.sellatia.trader.ui.kavix.kavixAppear
import com.sellatia.trader.ui.pnlColor

/* Shared pieces of the web-parity client screens: cards, rows, buttons and headings. */

/** Staged entrance of the [index]-th block on a screen. */
@Composable
fun appear(modifier: Modifier, index: Int): Modifier = modifier.kavixAppear(index)

/** Frosted card surface with a hairline edge. */
fun Modifier.glass(radius: Dp): Modifier {
    // Clipping comes before the background, so the gradient fills only the rounded shape; the
    // border is then drawn on top in the same shape.
    val shape = RoundedCornerShape(radius)
    return clip(shape).background(Brush.verticalGradient(listOf(fxSurface, fxSurfaceAlt.copy(alpha = 0.85f))))
        .border(1.dp, fxBorder, shape)
}

/** The plain screen ground behind a web-parity screen. */
fun webGround(modifier: Modifier): Modifier = modifier.background(fxBackground)

/** Padded card: [radius] corners, [padding] inside, a [border] line of [borderWidth]. */
fun Modifier.webCard(radius: Dp = 18.dp, padding: Dp = 16.dp, border: Color = fxBorder, borderWidth: Dp = 1.dp): Modifier {
    val shape = RoundedCornerShape(radius)
    // Padding is applied last, so it sits inside the border. Moving it before the background would
    // place the space outside the card.
    return fillMaxWidth().clip(shape).background(fxSurface).border(borderWidth, border, shape).padding(padding)
}

/** Click target in [shape] that dims slightly while pressed. */
fun Modifier.pressable(shape: Shape, enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Disabled (0.5) wins over pressed (0.8); otherwise alpha is 1. The null indication means this
    // dimming stands in for the default ripple.
    clip(shape).graphicsLayer { alpha = if (!enabled) 0.5f else if (pressed) 0.8f else 1f }
        .clickable(source, null, enabled = enabled, onClick = onClick)
}

/** Green for a gain, red for a loss, muted at zero. */
fun toneOf(value: Double): Color = pnlColor(value)

/** Divider inside an inset group, indented by [leadingPad] dp. */
@Composable
fun Rule(leadingPad: Int = 16) {
    // Start padding is applied before the width, so the indent shortens the 1dp line from the
    // left.
    Box(Modifier.padding(start = leadingPad.dp).fillMaxWidth().height(1.dp).background(fxBorder.copy(alpha = 0.7f)))
}

/** Rounded group holding [InsetRow]s separated by [Rule]s. */
@Composable
fun InsetGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Content goes straight into the column with no spacing; any separation comes from Rule.
    Column(modifier.fillMaxWidth().clip(shape).background(fxSurface).border(1.dp, fxBorder, shape), content = content)
}

/** Settings-style row: optional icon, label with [subtext], optional badge, value and chevron. */
@Composable
fun InsetRow(
    label: String,
    value: String? = null,
    subtext: String? = null,
    valueColor: Color = fxMuted,
    labelColor: Color = fxText,
    showChevron: Boolean = false,
    badge: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An icon is boxed at 24dp so labels line up across icons of different sizes. Rows without
        // an icon start their text at the padding.
        icon?.let { Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) { it() } }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(label, color = labelColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                badge?.let { Box(Modifier.background(fxSurfaceAlt, CircleShape).padding(horizontal = 7.dp, vertical = 1.dp)) { it() } }
            }
            // A blank subtext is skipped instead of drawing an empty line.
            subtext?.takeIf { it.isNotBlank() }?.let { Text(it, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp) }
        }
        value?.let { Text(it, color = valueColor, fontSize = 14.sp, fontFamily = interFamily, style = KavixType.tabular) }
        if (showChevron) Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp), fxFaint)
    }
}

/** Heading over a glass block, with an optional muted [subtitle]. */
@Composable
fun SectionHeader(title: String, subtitle: String? = null) {
    Column(Modifier.padding(horizontal = 4.dp)) {
        Text(title, color = fxText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.snug)
        subtitle?.let { Text(it, color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp) }
    }
}

@Composable
private fun IconBadge(icon: ImageVector, tint: Color) {
    // The background is the tint at 12% alpha behind the fully tinted 18dp icon.
    Box(Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(tint.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(18.dp), tint)
    }
}

/** Account figure row; a new [target] reading fades in; [first] draws the divider below it. */
@Composable
fun SummaryRow(icon: ImageVector, label: String, value: String, target: Double?, accent: Color = fxText, first: Boolean = true) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, fxMuted)
        Text(label, Modifier.weight(1f).padding(start = 12.dp), color = fxMuted, fontSize = 14.sp)
        // Keyed on the target and value pair, so the fade runs when either one changes. The
        // content shows the value taken from the pair being animated, so the outgoing text stays
        // readable while it fades.
        AnimatedContent(target to value, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "summary") { (_, shown) ->
            Text(shown, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = interFamily, style = KavixType.tabular)
        }
    }
    // 44dp is the 32dp badge plus the 12dp label gap, so the divider starts under the label.
    if (first) Rule(44)
}

/** Status row: amber tiles read in gold, healthy ones in green; [first] draws the divider below it. */
@Composable
fun HealthRow(icon: ImageVector, label: String, tile: HomeTile, first: Boolean = true) {
    // Amber tiles use gold for both the dot and the text. Healthy tiles use a green dot with
    // normal text.
    val tone = if (tile.amber) fxGold else fxBull
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, fxMuted)
        Text(label, Modifier.weight(1f).padding(start = 12.dp), color = fxMuted, fontSize = 14.sp)
        Box(Modifier.size(7.dp).background(tone, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(tile.text, color = if (tile.amber) fxGold else fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    // Same 44dp indent as SummaryRow, so mixed lists line up.
    if (first) Rule(44)
}

/** Full-width button: solid accent when [primary], outlined otherwise. */
@Composable
fun WebButton(label: String, primary: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) =
    KitButton(label, onClick, modifier.fillMaxWidth(), if (primary) fxAccent else null, if (primary) fxBrandInk else fxText)

/** Screen heading: optional caps [kicker], the title, then the [body]. */
@Composable
fun WebHeading(title: String, body: String, kicker: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        kicker?.let { Text(it, style = KavixType.eyebrow) }
        Text(title, style = KavixType.h1)
        Text(body, color = fxMuted, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/** Top row of a sub-screen: back arrow and title. */
@Composable
fun WebBackRow(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 44dp circular touch target around the arrow.
        Box(Modifier.size(44.dp).pressable(CircleShape, onClick = onBack), contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back", tint = fxText)
        }
        Text(title, color = fxText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** Empty-state card with an optional [action] below the text. */
@Composable
fun EmptyCard(title: String, body: String, action: (@Composable () -> Unit)? = null) {
    Column(Modifier.webCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = fxText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(body, color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp)
        // The action sits inside the column, so it gets the card's 8dp spacing.
        action?.invoke()
    }
}

/** Label left, value right, on the premium detail sheets. */
@Composable
fun PremiumFact(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge whatever the label's length.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = fxMuted, fontSize = 13.sp)
        Text(value, color = fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = interFamily, style = KavixType.tabular)
    }
}

@Composable
internal fun KitButton(label: String, onClick: () -> Unit, modifier: Modifier, fill: Color?, ink: Color, enabled: Boolean = true) {
    val shape = RoundedCornerShape(14.dp)
    // Order matters: fill or outline first, then pressable clips and dims, and padding comes last
    // so it stays inside the shape. With no fill, a 1dp outline is drawn in the ink colour at 60%
    // alpha.
    Box(
        modifier.heightIn(min = 48.dp)
            .then(if (fill != null) Modifier.background(fill, shape) else Modifier.border(1.dp, ink.copy(alpha = 0.6f), shape))
            .pressable(shape, enabled, onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Kept to one line.
        Text(label, color = ink, style = KavixType.button, maxLines = 1)
    }
}

/** Full-width solid accent button. */
@Composable
fun PrimaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    KitButton(label, onClick, modifier.fillMaxWidth(), fxAccent, fxBrandInk, enabled)

/** Outlined button sized by the caller. */
@Composable
fun SecondaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    KitButton(label, onClick, modifier, null, fxText)

/** Icon tile of the quick-action row. */
@Composable
fun QuickAction(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // glass and pressable both clip to the same 16dp shape, so the press dim follows the card's
    // corners.
    Column(
        modifier.glass(16.dp).pressable(shape, onClick = onClick).padding(vertical = 12.dp, horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        IconBadge(icon, fxAccent)
        Text(label, color = fxText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Pulsing placeholder block of [height] while a report loads. */
@Composable
fun Skeleton(height: Dp, modifier: Modifier = Modifier) {
    // Alpha runs from 0.45 to 0.9 over 900ms and then reverses, so one full pulse lasts 1.8s.
    val pulse by rememberInfiniteTransition(label = "skeleton").animateFloat(
        0.45f, 0.9f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "skeleton")
    // The alpha is applied to the whole block through the graphics layer, so the pulse does not
    // recompose the box.
    Box(modifier.fillMaxWidth().height(height).graphicsLayer { alpha = pulse }.clip(RoundedCornerShape(18.dp)).background(fxSurfaceAlt))
}

/** Single-choice chip row; [selected] is the index of the chosen option. */
@Composable
fun WebChips(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Scrolls sideways when the chips overflow the width.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each index is compared with selected, so -1 or any out-of-range value highlights no
        // chip.
        options.forEachIndexed { i, label ->
            val on = i == selected
            Text(
                label,
                Modifier.pressable(CircleShape) { onSelect(i) }.background(if (on) fxSelected else FxChip)
                    .border(1.dp, if (on) fxAccent else fxFieldLine, CircleShape).padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (on) fxAccent else fxChipInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Bottom sheet on the card surface; [content] is laid out in a padded column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KavixSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The sheet uses the card surface colour rather than the default.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = fxSurface) {
        // There is no top padding, so content starts right under the sheet's drag handle area.
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/** Glass surface in [shape]: lifted with a shadow when [elevated], accent-tinted when [tinted]. */
fun Modifier.kavixGlass(shape: Shape, elevated: Boolean = false, tinted: Boolean = false, borderWidth: Dp = 1.dp): Modifier =
    (if (elevated) shadow(12.dp, shape, ambientColor = fxAccent.copy(alpha = 0.2f), spotColor = fxAccent.copy(alpha = 0.2f)) else this)
        .clip(shape)
        .background(Brush.verticalGradient(listOf(fxSurface, if (tinted) fxAccent.copy(alpha = 0.06f) else fxSurfaceAlt.copy(alpha = 0.85f))))
        .border(borderWidth, if (tinted) fxAccent.copy(alpha = 0.45f) else fxBorder, shape)

/** A soft light band sweeping across the content as [clock] runs 0→1. */
fun Modifier.kavixSheen(clock: State<Float>): Modifier = drawWithContent {
    // Content is drawn first so that the band overlays it.
    drawContent()
    // x runs from -width at 0 to +width at 1, and the band spans 0.6 of the width diagonally. For
    // example, at width 300 and clock 0.5, x is 0 and the band covers 0 to 180.
    val x = -size.width + 2 * size.width * clock.value
    drawRect(Brush.linearGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.08f), Color.Transparent),
        start = Offset(x, 0f), end = Offset(x + size.width * 0.6f, size.height)))
}

/** Plain glass card with [radius] corners. */
fun Modifier.kavixCard(radius: Dp = 18.dp): Modifier = kavixGlass(RoundedCornerShape(radius))

/** Definition-list item: a caps label over its value. */
@Composable
fun DlItem(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The label is uppercased when drawn, so callers pass plain text.
        Text(label.uppercase(), color = fxMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = KavixType.pillTracking)
        Text(value, color = fxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
