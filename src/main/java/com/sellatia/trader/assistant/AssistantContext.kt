/*
 * Gathers the account, agent config, auto-trade state with any halt reason, signals, open
 * positions, performance stats and instruments into one data-class value that the assistant reads
 * per turn.
 */
package com.sellatia.trader.assistant

import com.sellatia.trader.core.AccountSnapshot
import com.sellatia.trader.core.AgentConfig
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.PerformanceStats
import com.sellatia.trader.core.Position
import com.sellatia.trader.core.TradeSignal

/** A read-only snapshot of the app state for the assistant. */
data class AssistantContext(
    val account: AccountSnapshot,
    val config: AgentConfig,
    val autoTradeRunning: Boolean,
    val haltReason: String?,
    val signals: List<TradeSignal>,
    val positions: List<OpenPositionView>,
    val stats: PerformanceStats,
    val instruments: List<Instrument>,
) {
    /**
     * Pairs an open position with its instrument and its profit shown three ways: in US dollars,
     * in pips and as an R multiple.
     */
    data class OpenPositionView(
        val position: Position,
        val instrument: Instrument,
        val pnlUsd: Double,
        val pips: Double,
        val rMultiple: Double,
    )
}
