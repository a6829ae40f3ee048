/*
 * Picks the best gaining and worst losing day from daily results.
 */
package com.sellatia.trader.data

data class DailySeries(val days: List<DailyPnl>) {
  /**
   * Zero-profit days count for neither pick, so each is null when no day qualifies.
   */
  val best: DailyPnl? get() = days.filter { it.pnl > 0.0 }.maxByOrNull { it.pnl }
  val worst: DailyPnl? get() = days.filter { it.pnl < 0.0 }.minByOrNull { it.pnl }
}
