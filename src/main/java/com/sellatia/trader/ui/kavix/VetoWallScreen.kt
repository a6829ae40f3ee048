/*
 * Renders the decision record as a Compose screen. KavixVetoWall chooses one of four states: an
 * error panel, loading, an empty record, or the full record. The full record shows a summary
 * panel, a ranked list of refusal reasons and one EntryCard per decision. Each EntryCard keeps its
 * own open/closed state. Collapsed, it shows only the verdict, freshness, deciding reason, time
 * and source. Tapping it adds the gates, the evidence read, the AI opinion, the human
 * authorisation and audit fields. wallInstant and freshnessLabel are plain string formatters used
 * by the cards.
 */
package com.sellatia.trader.ui.kavix

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatia.trader.data.VetoWall
import com.sellatia.trader.data.WallEntry
import com.sellatia.trader.data.WallFreshness
import com.sellatia.trader.data.WallGate
import com.sellatia.trader.data.WallReasonCount

// ---------------------------------------------------------------------------
// The Veto Wall — the decision record: what was allowed, what was refused,
// why, and what the engine read when it decided. Evidence that was not
// recorded is shown as "not recorded".
// ---------------------------------------------------------------------------

/** "2026-07-10T09:14:22Z" -> "10 Jul · 09:14 UTC". Anything else is returned as is. */
fun wallInstant(iso: String): String {
    // The length check guarantees that every index read below (up to 15) exists, so the substring
    // calls cannot throw once this passes.
    if (iso.length < 16 || iso[10] != 'T') return iso
    // Characters 5 and 6 hold the month number; a non-numeric pair such as "xx" returns the input
    // unchanged.
    val month = iso.substring(5, 7).toIntOrNull() ?: return iso
    val months = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )
    // getOrNull rejects out-of-range months: "13" looks up index 12 and "00" looks up index -1,
    // and both return the input unchanged.
    val m = months.getOrNull(month - 1) ?: return iso
    // The day comes from characters 8–9 and hours:minutes from characters 11–15; seconds and
    // anything after them are dropped.
    return "${iso.substring(8, 10)} $m · ${iso.substring(11, 16)} UTC"
}

/**
 * UNAVAILABLE always reads "NO QUOTE" and ignores any recorded age. Other values use the enum name
 * plus an optional age, e.g. AGING with 12000 ms gives "AGING · 12s", and FRESH with a null age
 * gives just "FRESH".
 */
fun freshnessLabel(entry: WallEntry): String = when (entry.freshness) {
    WallFreshness.UNAVAILABLE -> "NO QUOTE"
    else -> {
        val age = entry.dataAgeMs?.let { " · ${it / 1000}s" } ?: ""
        entry.freshness.name + age
    }
}

/**
 * Returns a text tint and background wash pair for the freshness chip. UNAVAILABLE shares the
 * AGING pair. The when has no else branch, so a new WallFreshness value will not compile until it
 * is mapped here.
 */
@Composable
private fun freshnessTint(entry: WallEntry): Pair<Color, Color> = when (entry.freshness) {
    WallFreshness.FRESH -> K.bull to K.bullWash
    WallFreshness.AGING -> K.warn to K.warnWash
    WallFreshness.STALE -> K.bear to K.bearWash
    WallFreshness.UNAVAILABLE -> K.warn to K.warnWash
}

/**
 * Draws one gate as an outcome chip beside its readable text, with the detail beneath it when
 * present.
 */
@Composable
private fun GateLine(gate: WallGate) {
    // Only "FAIL", "OVERRIDDEN" and "INFO" are matched by exact string; any other outcome text
    // falls into the same colouring as a pass.
    val (tint, wash) = when (gate.outcome) {
        "FAIL" -> K.bear to K.bearWash
        "OVERRIDDEN" -> K.warn to K.warnWash
        "INFO" -> K.warn to K.warnWash
        else -> K.bull to K.bullWash
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        KChip(gate.outcome, tint, wash)
        Column(modifier = Modifier.padding(start = 8.dp)) {
            KBody(gate.readable, size = 12, weight = FontWeight.SemiBold)
            // Empty detail strings are skipped so that a gate without detail adds no blank line.
            if (gate.detail.isNotEmpty()) {
                KBody(text = gate.detail, size = 11, color = K.inkFaint)
            }
        }
    }
}

/**
 * Draws one decision. Its collapsed form is always composed; the evidence sections below are
 * composed only while open is true.
 */
@Composable
private fun EntryCard(entry: WallEntry) {
    // Remembered by decision id, not by list position.
    var open by remember(entry.decisionId) { mutableStateOf(false) }
    // freshnessTint is composable, so it is read here in the card body rather than inside a
    // non-composable lambda.
    val (freshTint, freshWash) = freshnessTint(entry)

    // The whole panel is the tap target, and tapping toggles open. A vetoed entry gets a different
    // border and a faint 35% alpha wash so it stands out in the list.
    KPanel(
        modifier = Modifier.clickable { open = !open },
        border = if (entry.vetoed) K.bearLine else K.line,
        wash = if (entry.vetoed) K.bearWash.copy(alpha = 0.35f) else Color.Transparent,
    ) {
        // ── The headline: what it was, and whether it was allowed ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A veto takes precedence; the sizeReduced flag only changes the label on an
                // allowed entry.
                if (entry.vetoed) {
                    KChip("VETO", K.bear, K.bearWash, filled = true)
                } else {
                    KChip(
                        if (entry.sizeReduced) "ALLOW · REDUCED" else "ALLOW",
                        K.bull, K.bullWash,
                    )
                }
                // The two leading spaces separate the figure from the chip. The timeframe is
                // appended only when non-null, e.g. " 1h" after symbol and side.
                KFigure(
                    text = "  ${entry.symbol} ${entry.side}" +
                        (entry.timeframe?.let { " $it" } ?: ""),
                    size = 13,
                )
            }
            // The freshness chip sits at the far end of the headline row because of SpaceBetween.
            KChip(freshnessLabel(entry), freshTint, freshWash)
        }

        Spacer(Modifier.height(KDim.gapS))

        // ── The deciding reason ──
        val reason = entry.decidingReason
        // A null deciding reason means the card reports that every gate the engine ran was passed.
        if (reason != null) {
            KBody(reason.readable, size = 13, weight = FontWeight.SemiBold)
            KBody(reason.detail, size = 11, color = K.inkFaint)
        } else {
            KBody("Passed every gate the engine ran.", size = 12, color = K.inkMuted)
        }

        Spacer(Modifier.height(KDim.gapS))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // evaluatedAt goes through wallInstant, so a timestamp that does not fit its pattern
            // is shown raw.
            KLabel(wallInstant(entry.evaluatedAt))
            // Only the exact value "AI_PLAN" is labelled AI PLAN; every other source value is
            // labelled MANUAL.
            KLabel(if (entry.source == "AI_PLAN") "AI PLAN" else "MANUAL")
        }

        // While collapsed, the card shows a tap hint and returns from the KPanel lambda, so
        // nothing below is composed.
        if (!open) {
            Spacer(Modifier.height(KDim.gapS))
            KLabel("Tap for the evidence", color = K.accent)
            return@KPanel
        }

        // ── The evidence ──
        Spacer(Modifier.height(KDim.gapM))
        KRule()
        Spacer(Modifier.height(KDim.gapM))

        KLabel("Gates the engine ran")
        Spacer(Modifier.height(KDim.gapS))
        // Gates are grouped by list, always in this order: failed, overridden, informational,
        // passed, so failures appear first.
        entry.failed.forEach { GateLine(it) }
        entry.overridden.forEach { GateLine(it) }
        entry.informational.forEach { GateLine(it) }
        entry.passed.forEach { GateLine(it) }

        Spacer(Modifier.height(KDim.gapM))
        KLabel("Evidence it read")
        KRow("Data source", entry.dataSource ?: "not recorded", size = 12)
        KRow(
            "Quoted at",
            entry.quotedAt?.let { wallInstant(it) } ?: "not recorded",
            size = 12,
        )
        // marketOpen is a nullable Boolean, so an unrecorded market state stays distinct from a
        // closed market.
        KRow(
            "Market",
            when (entry.marketOpen) {
                true -> "open"
                false -> "closed"
                null -> "not recorded"
            },
            size = 12,
        )
        // Units are appended only to recorded values, e.g. 1.2 becomes "1.2 pips"; an absent value
        // gets no unit.
        KRow("Spread", entry.spreadPips?.let { "${it} pips" } ?: "not recorded", size = 12)
        KRow("Equity", entry.equity ?: "not recorded", size = 12)
        KRow("Drawdown", entry.drawdownPct?.let { "${it}%" } ?: "not recorded", size = 12)
        KRow("Open positions", entry.openPositions?.toString() ?: "not recorded", size = 12)
        KRow("Environment", entry.environment ?: "not recorded", size = 12)

        // The AI section depends only on whether aiOpinion is null; a non-null opinion whose
        // fields are all null still shows three "not recorded" rows.
        val ai = entry.aiOpinion
        Spacer(Modifier.height(KDim.gapM))
        KLabel("AI opinion")
        if (ai == null) {
            KBody(
                "No AI opinion — this evaluation was requested by hand.",
                size = 12,
                color = K.inkMuted,
            )
        } else {
            KRow("Read", ai.decision ?: "not recorded", size = 12)
            // Confidence is shown with a percent sign, e.g. 72 becomes "72%".
            KRow("Confidence", ai.confidence?.let { "$it%" } ?: "not recorded", size = 12)
            KRow("Model", ai.modelVersion ?: "not recorded", size = 12)
            // The caveat, beside the number it qualifies.
            KBody(
                "Confidence is the model's own score for its read, not a " +
                    "probability that the trade pays.",
                size = 11,
                color = K.inkFaint,
            )
        }

        Spacer(Modifier.height(KDim.gapM))
        KLabel("Human authorisation")
        val auth = entry.authorization
        // An engine-only authorisation replaces the whole section with one line, and none of the
        // state or code fields are shown.
        if (auth.engineOnly) {
            KBody(
                "Nobody forced this decision. The engine decided alone.",
                size = 12,
                color = K.inkMuted,
            )
        } else {
            // Underscores become spaces for display, e.g. "A_B" becomes "A B".
            KRow("State", auth.state.replace('_', ' '), size = 12)
            // joinToString uses its default ", " separator, so two codes read "X, Y" after their
            // underscores are replaced.
            if (auth.overriddenCodes.isNotEmpty()) {
                KRow(
                    "Forced past",
                    auth.overriddenCodes.joinToString { it.replace('_', ' ') },
                    size = 12,
                )
            }
            // Refused codes are listed separately from the codes that were forced past, and are
            // drawn in the veto colour.
            if (auth.refusedCodes.isNotEmpty()) {
                // Codes a human tried to force and the engine would not let through.
                KRow(
                    "Override refused",
                    auth.refusedCodes.joinToString { it.replace('_', ' ') },
                    color = K.bear,
                    size = 12,
                )
            }
            // The free-text reason is shown only when present.
            auth.reason?.let { KBody(it, size = 11, color = K.inkFaint) }
        }

        Spacer(Modifier.height(KDim.gapM))
        KLabel("Audit reference")
        // The decision id row uses the smallest size in the card.
        KRow("Decision", entry.decisionId, size = 10)
        KRow("Engine", entry.engineVersion, size = 11)
        KRow("Decided in", "${entry.evaluationMs} ms", size = 12)
    }
}

/**
 * @param wall the decision record, or null if there is none yet; [unavailable]
 *   is why it could not be read, shown in place of the wall.
 */
@Composable
fun KavixVetoWall(
    wall: VetoWall?,
    unavailable: String?,
    onRefresh: () -> Unit,
) {
    // Lays out a header row with a refresh link, then exactly one of the four states chosen below.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KLabel("Decision record", color = K.accent)
            // clickable comes before padding in the chain, so the 6.dp padding is part of the tap
            // area.
            KLabel("Refresh", color = K.accent, modifier = Modifier.clickable { onRefresh() }.padding(6.dp))
        }
        Spacer(Modifier.height(KDim.gapS))

        // Branch order matters: a non-null unavailable message wins even when a wall is present,
        // and only then does a null wall mean loading.
        when {
            unavailable != null -> KPanel(border = K.line) {
                KBody("The decision record could not be read.", size = 13, weight = FontWeight.SemiBold)
                Spacer(Modifier.height(KDim.gapS))
                KBody(unavailable, size = 12, color = K.inkFaint)
                Spacer(Modifier.height(KDim.gapM))
                // Try again calls the same onRefresh as the header link.
                KButton("Try again", false, onClick = { onRefresh() })
            }
            wall == null -> KPanel(border = K.line) { KLabel("Loading") }
            // wall is smart-cast to non-null here. A wall with zero reviewed decisions gets the
            // empty-state text instead of zero counts and an empty list.
            wall.summary.reviewed == 0 -> KPanel(border = K.line) {
                KBody(
                    "Nothing has been evaluated yet.",
                    weight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(KDim.gapS))
                KBody(
                    "Every entry the engine reviews — allowed, reduced, or " +
                        "vetoed — lands here. Use Evaluate Now to review one.",
                    size = 12,
                    color = K.inkMuted,
                )
            }
            else -> {
                // From here on, every figure comes from the summary as given; this screen derives
                // only the stale-or-missing total.
                val summary = wall.summary
                KPanel(border = K.lineStrong) {
                    // The counts, then the rate.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column {
                            KLabel("Reviewed")
                            KFigure(summary.reviewed.toString(), size = 22)
                        }
                        Column {
                            KLabel("Allowed")
                            KFigure(summary.allowed.toString(), size = 22, color = K.bull)
                        }
                        Column {
                            KLabel("Refused")
                            KFigure(summary.vetoed.toString(), size = 22, color = K.bear)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            KLabel("Refusal rate")
                            // The refusal rate is displayed as provided and is not recomputed from
                            // the counts.
                            KFigure("${summary.vetoRatePct}%", size = 22)
                        }
                    }

                    // A reduced-size allow: the trade was allowed, but not at full size.
                    if (summary.allowedWithReducedSize > 0) {
                        // This line appears only when at least one allowed entry was size-reduced.
                        Spacer(Modifier.height(KDim.gapS))
                        KBody(
                            "${summary.allowedWithReducedSize} allowed only at a " +
                                "reduced size.",
                            size = 11,
                            color = K.inkFaint,
                        )
                    }

                    // If either count is non-zero, both are printed, e.g. 2 applied and 0 refused
                    // gives "2 forced by a human; 0 refused…".
                    if (summary.overridesApplied > 0 || summary.overridesRefused > 0) {
                        // Overrides a human forced, and overrides a gate refused.
                        KBody(
                            "${summary.overridesApplied} forced by a human; " +
                                "${summary.overridesRefused} refused by a gate " +
                                "that protects capital.",
                            size = 11,
                            color = K.inkFaint,
                        )
                    }

                    // Decisions made on a stale or missing price.
                    val blind = (summary.freshnessCounts[WallFreshness.STALE] ?: 0) +
                        (summary.freshnessCounts[WallFreshness.UNAVAILABLE] ?: 0)
                    // A missing map key counts as zero, e.g. STALE 3 with no UNAVAILABLE key gives
                    // 3, and zero hides the line.
                    if (blind > 0) {
                        KBody(
                            "$blind decided on a price that was stale or missing.",
                            size = 11,
                            color = K.warn,
                        )
                    }
                }

                // The reasons panel is omitted entirely when the summary has no veto reasons.
                if (summary.topVetoReasons.isNotEmpty()) {
                    Spacer(Modifier.height(KDim.gapL))
                    KLabel("Why it refused")
                    Spacer(Modifier.height(KDim.gapS))
                    KPanel(border = K.line) {
                        // A rule is drawn before every reason except the first, so n reasons get n
                        // − 1 dividers.
                        summary.topVetoReasons.forEachIndexed { index, reason: WallReasonCount ->
                            if (index > 0) KRule()
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 7.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.padding(end = 10.dp)) {
                                    KBody(reason.readable, size = 12, weight = FontWeight.SemiBold)
                                    // As with gates, an empty detail adds no line.
                                    if (reason.detail.isNotEmpty()) {
                                        KBody(
                                            reason.detail,
                                            size = 10,
                                            color = K.inkFaint,
                                        )
                                    }
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    KFigure(reason.count.toString(), size = 16, color = K.bear)
                                    // The share percentage is shown as provided alongside the raw
                                    // count.
                                    KLabel("${reason.sharePct}%")
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(KDim.gapL))
                KLabel("Every decision")
                Spacer(Modifier.height(KDim.gapS))
                // Entries are drawn in list order, and each card, including the last, is followed
                // by a gap.
                wall.entries.forEach { entry ->
                    EntryCard(entry)
                    Spacer(Modifier.height(KDim.gapM))
                }

                // The disclosure text appears after all the entries, and only when it is
                // non-empty.
                if (summary.disclosure.isNotEmpty()) {
                    KBody(summary.disclosure, size = 11, color = K.inkFaint)
                }
            }
        }
    }
}
