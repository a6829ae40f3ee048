/*
 * Holds fixed text for the plans screen: a disclosure that tiers decide access and not risk
 * limits, messages for a failed plan load and for a noted plan request, five trading styles and
 * the ordered workflow steps. Nothing is computed; every value is used as it stands.
 */
package com.sellatia.trader.core

/** Fixed texts, trading styles and workflow steps for the plans screen. */
object SubscriptionPlans {
    const val DISCLOSURE =
        "Subscription tiers decide product access only. Trading risk limits are chosen " +
        "separately on your risk profile, and projected outcomes are estimates, not guarantees."

    const val OFFLINE_MESSAGE =
        "Plans could not be loaded right now. Prices are shown only from Brightdesk's live " +
        "catalogue — check your connection and try again."

    const val REQUEST_NOTE =
        "Request noted. Brightdesk will contact you to activate this plan — no payment is taken in the app."

    /**
     * Each TradingStyle takes four strings in the same positional order, so any new row must keep
     * that order.
     */
    val TRADING_STYLES = listOf(
        TradingStyle("Steady", "Up to 0.5% per qualified trade", "Selective intraday", "Quality over quantity."),
        TradingStyle("Balanced", "1–2% per qualified trade", "Intraday / swing", "The default for most traders."),
        TradingStyle("Growth", "2–5% per qualified trade", "Short horizon, higher activity", "Requires extended confirmation."),
        TradingStyle("High Conviction", "Configured ceiling, fewer trades", "Selective, larger per idea", "Fewer, larger, fully planned."),
        TradingStyle("Custom", "You set every limit", "Trader-defined", "Markets, sessions, loss caps, confidence and R:R floors."),
    )

    /**
     * The steps run in order from scanning to journalling, with user approval placed before
     * simulated execution.
     */
    val HOW_KAVIX_WORKS = listOf(
        "Scan", "Analyse", "Risk Check", "Trade Plan", "User Approval",
        "Simulated Execution", "Monitoring", "Journal",
    )
}
