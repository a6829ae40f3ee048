package com.sellatia.trader.core

/**
 * Outcome of one "Scan Market" pass.
 *
 * [topOpportunity] is the best-ranked trade setup, or null when there is none.
 */
data class ScanResult(
    val scannedAt: Long,
    val scanned: Int,
    val qualified: Int,
    val rejected: List<RejectedSetup>,
    val topOpportunity: TradeSignal?
) {
    /**
     * Every rejected setup counts as one no-trade decision.
     */
    val noTradeDecisions: Int get() = rejected.size

    /** Histogram of rejection reasons, most frequent first. */
    val reasonCounts: List<Pair<String, Int>>
        get() = rejected.groupingBy { it.reason }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .map { it.key to it.value }

    companion object {
        /**
         * EMPTY has no scan time and no opportunity.
         */
        val EMPTY = ScanResult(0L, 0, 0, emptyList(), null)
    }
}
