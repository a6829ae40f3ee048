package com.sellatia.trader.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Chart series for performance: PnL curve, balance growth and daily close-PnL. */
object PerformanceCharts {

    private fun round2(value: Double): Double = Math.round(value * 100) / 100.0

    /** PnL curve values: 0 followed by each trade's cumulative running net. */
    fun pnl(cumulative: List<Double>): List<Double> = listOf(0.0) + cumulative

    /** Known starting balance: explicit positive start → derived (current − net PnL) if positive →
     *  null. Never invented from a hard-coded default. */
    fun startBalance(serverStart: Double?, currentBalance: Double?, netPnl: Double?): Double? {
        serverStart?.takeIf { it > 0 }?.let { return it }
        if (currentBalance != null && netPnl != null) {
            // For example, balance 1200 with net PnL 200 gives a start of 1000.
            val derived = currentBalance - netPnl
            if (derived > 0) return derived
        }
        return null
    }

    /** Balance-growth chart: modeled equity + %-growth vs starting balance. Null when no known
     *  positive start. */
    fun growth(cumulative: List<Double>, start: Double?): GrowthSeries? {
        if (start == null || start <= 0) return null
        val values = pnl(cumulative)
        // For example, start 1000 with cumulative [50, -20] gives growthPct [0, 5, -2] and current
        // 980, so the percentages measure net PnL against start.
        return GrowthSeries(
            startBalance = start,
            endBalance = round2(start + (cumulative.lastOrNull() ?: 0.0)),
            percents = values.map { round2((it / start) * 100.0) },
        )
    }

    /** Daily close-PnL. Prefers the server `daily` list; otherwise every curve point's step is
     *  grouped by the day of its close time in the provided zone. Points without a parseable
     *  time are skipped. */
    fun daily(
        server: List<DailyPnl>,
        curve: List<CurvePoint>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): DailySeries {
        if (server.isNotEmpty()) {
            return DailySeries(server.sortedBy { it.date }.map { it.copy(pnl = round2(it.pnl)) })
        }
        var prev = 0.0
        val buckets = LinkedHashMap<LocalDate, Double>()
        curve.forEach { p ->
            val delta = p.cumulative - prev
            // prev advances before the time checks, so a point without a parseable time loses its
            // step instead of adding it to the next point's day.
            prev = p.cumulative
            val at = p.at ?: return@forEach
            val day = runCatching { Instant.parse(at).atZone(zone).toLocalDate() }.getOrNull()
                ?: return@forEach
            // Steps that fall on the same day are summed, and days are sorted afterwards.
            buckets[day] = (buckets[day] ?: 0.0) + delta
        }
        return DailySeries(
            buckets.entries.sortedBy { it.key }.map { DailyPnl(it.key, round2(it.value)) },
        )
    }
}
