/*
 * Pairs a LocalDate, which carries no time zone, with a Double amount.
 */
package com.sellatia.trader.data

import java.time.LocalDate

data class DailyPnl(val date: LocalDate, val pnl: Double)
