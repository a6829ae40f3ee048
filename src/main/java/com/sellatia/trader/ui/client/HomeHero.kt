/*
 * Renders two home-screen surfaces in Compose: a hero card and a growth card. The hero card has a
 * brand row with a chip, a large headline figure with an optional toned subline, an optional
 * engine-state chip, and a row of equal-width fact tiles. The growth card picks its content from
 * the record source, the loading flag and the performance record, and falls back to explanatory
 * text until a chart can be drawn. HeroChip draws both chips on the hero. GrowthFact draws the
 * growth card's tiles. Integer tones pick the colours throughout: positive is green, negative is
 * red, zero is neutral.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.core.Cash
import com.sellatia.trader.data.HomeRecordSource
import com.sellatia.trader.data.PerformanceReport
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.kavix.KavixAppBadge
import java.util.Locale

/** The unified home hero: brand + state, the dominant figure, the live status
 *  line, and a row of quick facts — one connected surface, not stacked cards. */
@Composable
fun HomeHeroCard(
    chip: String,
    aiLabel: String?,
    aiOn: Boolean,
    eyebrow: String,
    big: String,
    sub: String?,
    subTone: Int,
    facts: List<Triple<String, String, Int>>,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by shadow and clip, so the shadow outline matches the clipped rounded
    // corners.
    val shape = RoundedCornerShape(26.dp)
    val ink = Color(0xFFFFFFFF)
    val dim = Color(0xB3FFFFFF)
    // Modifier order matters here. The shadow comes before clip so it is not clipped away. The
    // background comes after clip so the gradient keeps the corners. The drawBehind decorations
    // paint over the gradient, and padding comes last so the decorations span the whole card,
    // including the padded edge.
    Column(
        modifier
            .fillMaxWidth()
            .shadow(18.dp, shape,
                ambientColor = Color(0x6606331B), spotColor = Color(0x9006331B))
            .clip(shape)
            .background(Brush.linearGradient(listOf(
                Color(0xFF040C08), Color(0xFF0A341E), Color(0xFF13914A))))
            .drawBehind {
                // The ring centre sits just past the right edge, near the top, so only arcs show.
                // For a 300×200 card the centre is (306, 16), with ring radii of 196 and 140.
                val c = Offset(size.width * 1.02f, size.height * 0.08f)
                drawCircle(Color(0x17FFFFFF), radius = size.height * 0.98f,
                    center = c, style = Stroke(width = 1.2.dp.toPx()))
                drawCircle(Color(0x10FFFFFF), radius = size.height * 0.70f,
                    center = c, style = Stroke(width = 1.dp.toPx()))
                // The brush and the circle get the same centre and radius, so the glow fades to
                // transparent exactly at the circle's edge. The glow is centred on the top edge at
                // 30% of the width.
                drawCircle(Brush.radialGradient(
                    listOf(Color(0x2825C65E), Color.Transparent),
                    center = Offset(size.width * 0.30f, 0f), radius = size.width * 0.7f),
                    radius = size.width * 0.7f, center = Offset(size.width * 0.30f, 0f))
            }
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The weighted Spacer takes all spare width, pushing the status chip to the right end.
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KavixAppBadge(30.dp)
            Text("KAVIX AI", color = ink, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.weight(1f))
            HeroChip(chip, ink, false)
        }

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Uppercasing with Locale.ENGLISH keeps the result independent of the device locale;
            // under a Turkish locale, for example, 'i' would otherwise become a dotted capital.
            Text(eyebrow.uppercase(Locale.ENGLISH), color = dim, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 0.9.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A single line with an ellipsis means a long figure is truncated rather than wrapped,
            // so the card height stays stable.
            Text(big, color = ink, fontSize = 36.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.tight,
                lineHeight = 42.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null sub leaves the line out entirely. The sign of subTone alone picks the colour,
            // so both 1 and 5 give green, and zero falls back to the dim white.
            if (sub != null) {
                Text(sub, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    color = when {
                        subTone > 0 -> Color(0xFF8CF5B0)
                        subTone < 0 -> Color(0xFFFF9A9A)
                        else -> dim
                    },
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        // The live engine state chip, with a status dot while it is on.
        if (aiLabel != null) {
            Row(verticalAlignment = Alignment.Top) {
                // The label turns green and gains a status dot only when aiOn is true. Otherwise
                // it is dim text with no dot.
                HeroChip(aiLabel, if (aiOn) Color(0xFF8CF5B0) else dim, dot = aiOn)
            }
        }

        // An empty facts list leaves out the whole tile row, including its spacing.
        if (facts.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every tile has weight 1f, so tiles share the width equally after the 8dp gaps.
                // Three facts in a 300dp row get (300 − 16) / 3 ≈ 94.7dp each.
                facts.forEach { (label, value, tone) ->
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0x26FFFFFF))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            label.uppercase(Locale.ENGLISH), color = dim, fontSize = 9.5.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 0.7.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            value,
                            color = when {
                                // The sign of the tone picks the colour. Unlike the subline, a
                                // zero tone uses full white (ink) rather than dim.
                                tone > 0 -> Color(0xFF8CF5B0)
                                tone < 0 -> Color(0xFFFF9A9A)
                                else -> ink
                            },
                            fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

/**
 * A pill with a translucent white fill. The given colour tints both the optional dot and the text.
 */
@Composable
private fun HeroChip(text: String, color: Color, dot: Boolean) {
    Row(
        Modifier
            .clip(CircleShape)
            .background(Color(0x26FFFFFF))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The 7dp dot is drawn only when dot is true, so without it the text sits alone inside the
        // padding.
        if (dot) Box(
            Modifier.size(7.dp).clip(CircleShape).background(color)
        )
        // One line with the default overflow, so an overlong label is cut off rather than
        // ellipsized.
        Text(text, color = color, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp,
            maxLines = 1)
    }
}

/** The home growth card:
 *   • [HomeRecordSource.Unknown]  → no trade on this account yet: the
 *     "starts with the first closed trade" copy;
 *   • [HomeRecordSource.Account]  → the account's growth chart
 *     ([GrowthChartCard]) with net P&L, win rate and trade-count facts;
 *   • [HomeRecordSource.None]     → nothing is shown. */
@Composable
fun HomeGrowthCard(
    source: HomeRecordSource,
    record: PerformanceReport?,
    loading: Boolean,
    /** The live balance handed to the growth chart; null ⇒ no account in scope. */
    balance: Double?,
    modifier: Modifier = Modifier,
    /** The deposit currency used to format the net-P&L amount. */
    currency: String? = null,
) {
    // None ⇒ no account in scope, nothing to draw.
    if (source is HomeRecordSource.None) return
    // Every composable inside reads this currency through localCashCurrency, so nested formatting
    // uses the deposit currency. A null currency is provided as is.
    CompositionLocalProvider(localCashCurrency provides currency) {
    Column(
        modifier
            .fillMaxWidth()
            .glass(22.dp)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // None has already returned. Unknown shows the intro copy and Account shows the record.
        // Any other source reaches the empty else branch and leaves an empty padded glass surface.
        when (source) {
            is HomeRecordSource.Unknown -> {
                Text(
                    "MT5 account growth", color = fxText,
                    fontSize = 16.sp, fontWeight = FontWeight.ExtraBold
                )
                Text(
                    "Your growth chart starts here after KAVIX AI closes its first trade on this MT5 account.",
                    color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp
                )
            }
            is HomeRecordSource.Account -> {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The weighted title takes the remaining width, so the "90 days" label stays
                    // at the right edge.
                    Text(
                        if (source.demo) "KAVIX demo growth" else "MT5 account growth",
                        modifier = Modifier.weight(1f),
                        color = fxText, fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text("90 days", color = fxMuted, fontSize = 12.sp)
                }
                // Only demo sources get a disclaimer. A teaser demo gets the longer text, which
                // also explains the virtual funds and invites the user to connect a broker.
                if (source.demo) Text(
                    if (source.teaser)
                        "KAVIX demo — virtual money on the KAVIX servers, not your broker account. Demo results are not a promise of real results. Connect your broker to see your own growth here."
                    else "Demo results are not a promise of real results.",
                    color = fxMuted, fontSize = 12.5.sp, lineHeight = 17.sp
                )
                // The order of these checks matters. The null check comes first, so the later
                // branches can read record.curve through a smart cast. Fewer than two points also
                // covers an empty curve.
                when {
                    // No record: still loading, or the read failed.
                    record == null -> Text(
                        if (loading) "Loading the record…"
                        else "The record could not be read right now. Pull down to try again.",
                        color = fxMuted, fontSize = 13.sp
                    )
                    // Fewer than two curve points: nothing to chart yet.
                    record.curve.size < 2 -> Text(
                        "No closed trades yet. The growth chart starts with the first closed trade — nothing is drawn before that.",
                        color = fxMuted, fontSize = 13.sp, lineHeight = 18.sp
                    )
                    else -> {
                        // The chart gets the full record, its curve and the live balance, which
                        // may be null.
                        GrowthChartCard(record, record.curve, balance, absolute = false)
                        // netPnl is text, so it is parsed here. "12.5" gives tone 1 and a signed
                        // cash amount, "-3" gives tone −1, and "0" gives tone 0. Unparseable text
                        // shows "—" with a neutral tone.
                        val net = record.netPnl.toDoubleOrNull()
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            GrowthFact("Net P&L",
                                net?.let { Cash.format(it, currency, signed = true) } ?: "—",
                                if (net == null || net == 0.0) 0 else if (net > 0) 1 else -1,
                                Modifier.weight(1f))
                            // The win-rate tile appears only when reliabilityStatus is exactly
                            // "OK". Otherwise the P&L and trade tiles split the row between them.
                            // A winRate of 61.47 shows as "61.5%", and a null winRate shows "—".
                            if (record.reliabilityStatus == "OK") {
                                GrowthFact("Win rate",
                                    record.winRate?.let { String.format(Locale.ENGLISH, "%.1f%%", it) } ?: "—",
                                    tone = 0, Modifier.weight(1f))
                            }
                            GrowthFact("Trades", record.closedTrades.toString(),
                                tone = 0, Modifier.weight(1f))
                        }
                    }
                }
            }
            else -> {}
        }
    }
    }
}

/** A glass KPI fact: an uppercase label over a value tinted by [tone]
 *  (1 = [fxBull], −1 = [fxBear], anything else = [fxText]). */
@Composable
private fun GrowthFact(label: String, value: String, tone: Int, modifier: Modifier) {
    // The caller's modifier comes first, so a weight from the row applies before the card styling
    // and padding.
    Column(
        modifier
            .kavixCard(14.dp)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label.uppercase(Locale.ENGLISH), color = fxMuted, style = KavixType.eyebrow,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only exactly 1 or −1 are tinted. Any other value, such as 2, stays fxText, unlike the
        // hero tiles, which go by the sign.
        Text(value, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            color = when (tone) { 1 -> fxBull; -1 -> fxBear; else -> fxText },
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
