package com.sellatia.trader.core

/**
 * The session briefing.
 *
 * Shows the market regime, the watchlist and the trade candidates together with their
 * reasoning.
 */
data class SessionBriefing(
    val regime: MarketRegime,
    val regimeNote: String,
    val volatilityNote: String,
    val watchlist: List<Watch>,
    val scheduledEventsNote: String,
    val riskBudgetLine: String,
    val candidates: List<Candidate>,
    val objectiveLine: String,
) {
    /**
     * One watchlist entry: the text to display, its note and a confidence. The confidence is
     * stored exactly as given, with no range check or rounding in this class.
     */
    data class Watch(val display: String, val note: String, val confidence: Double)

    /** One candidate entry, with its downside as well as its upside. */
    data class Candidate(
        val signal: TradeSignal,
        val instrument: Instrument,
        val riskInr: Double,
        val rewardInr: Double,
        val holdingMinutes: Long,
        val reasonToTrade: String,
        val reasonNotToTrade: String,
        val whatCanGoWrong: String,
        val exitPlan: String,
    )
}
