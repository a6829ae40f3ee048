package com.sellatia.trader.data

import java.math.BigDecimal
import java.time.Instant

/**
 * Which tiles exist on the bot and what each one reads.
 *
 * Unknown figures are shown with an explicit "missing" text instead of a blank or made-up value,
 * and every per-run figure follows the scan the agent has done.
 */
object AutopilotTiles {

    /** When the value is unknown, the tile shows the missing text and is marked empty. */
    private fun tile(
        label: String,
        value: String?,
        missing: String = "Not reported",
        note: String? = null,
        tone: Int = 0,
        hero: Boolean = false,
    ): FigureTile =
        if (value == null) FigureTile(label, missing, missing = true, lead = hero)
        else FigureTile(label, value, note = note, tone = tone, lead = hero)

    /**
     * A daily target counts only when a positive one is configured. Anything else — missing,
     * zero, or unparseable — means there is no target.
     */
    fun hasDailyGoal(targetPct: String?): Boolean =
        (targetPct?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO).signum() > 0

    /** The autopilot activity tiles. */
    fun activity(
        snapshot: AutopilotSnapshot?,
        lossIfStopHit: String?,
        currency: String?,
        now: Instant = Instant.now(),
    ): List<FigureTile> {
        // Per-run figures are only shown once the agent has recorded a scan. They are labelled
        // as the last pass, not a daily total.
        val ranAScan = snapshot?.hasRunSummary == true
        // A daily goal is optional, so the tile stays but says so when none is configured.
        val hasGoal = hasDailyGoal(snapshot?.dailyTargetPct)
        // The list order is the display order, and all nine tiles are always returned, even with
        // no snapshot. The two per-run tiles share ranAScan, so they go blank together and never
        // mix a fresh count with an old one. Once a scan exists, a missing placed count reads as
        // 0, not as unknown. With a goal set, a missing realised percent shows as 0% rather than
        // missing. Without a goal, the goal tile is built directly as empty with its own text and
        // no note, bypassing tile().
        return listOf(
            tile(
                "Setups scanned", snapshot?.lastRunScanned?.takeIf { ranAScan }?.toString(),
                missing = "No scan recorded yet",
                note = "The agent's most recent pass, not a total for today."),
            tile(
                "Trades taken", if (ranAScan) (snapshot?.lastRunPlaced ?: 0).toString() else null,
                missing = "No scan recorded yet",
                note = "From the same pass as the figure beside it."),
            tile("Max loss per trade", KavixFigures.limitSize(lossIfStopHit, currency)),
            tile("Open trades", snapshot?.openPositions?.toString()),
            tile("Free trade slots", snapshot?.freeSlots?.toString()),
            if (hasGoal)
                tile("Today's goal", KavixFigures.percent(snapshot?.dailyRealisedPct ?: "0"),
                    note = "of a ${KavixFigures.percent(snapshot?.dailyTargetPct)} goal")
            else
                FigureTile("Today's goal", "No daily goal set", missing = true),
            tile("Today's P&L", KavixFigures.money(snapshot?.dailyRealisedPnl, currency),
                missing = "Nothing closed today",
                tone = KavixFigures.tone(snapshot?.dailyRealisedPnl)),
            tile("Risk plan", KavixFigures.packageName(snapshot?.packageCode),
                missing = "Not set"),
            tile("Last scan (IST)",
                KavixFigures.lastScanIst(snapshot?.agent?.lastRunAt, now),
                missing = "Has not run yet"),
        )
    }

    /** The money in the account behind those trades. */
    fun equity(snapshot: AutopilotSnapshot?, currency: String?, terminalDemo: Boolean): FigureTile =
        tile(TerminalDemo.equityLabel(snapshot?.accountSource, terminalDemo),
            KavixFigures.money(snapshot?.accountEquity, currency), hero = true)
}
