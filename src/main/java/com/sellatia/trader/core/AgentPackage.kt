package com.sellatia.trader.core

/**
 * The agent packages a trader picks from. Each one fixes a per-trade risk band and the defaults
 * its [AgentConfig] starts from; the trader can tune the config within the band afterwards.
 */
enum class AgentPackage(
    val displayName: String,
    val headline: String,
    val idealTrader: String,
    val tradingStyle: String,
    val activityLevel: String,
    val tradeFrequencyLabel: String,
    val minRiskPct: Double,
    val maxRiskPct: Double,
    val defaultRiskPct: Double,
    val defaultDailyBudgetPct: Double,
    val defaultWeeklyBudgetPct: Double,
    val defaultMaxTradesPerDay: Int,
    val defaultMaxOpenPositions: Int,
    val behaviour: ExecutionBehaviour,
    val features: List<String>,
) {
    AI_GUARD(
        "AI Guard", "Capital protection first",
        "For traders who put protecting capital ahead of activity",
        "Selective intraday: only high-conviction setups, wide ATR stops, small size.",
        "Low", "1–3 trades a day",
        0.25, 0.5, 0.5, 2.0, 4.0, 3, 2, ExecutionBehaviour.CONSERVATIVE,
        listOf(
            "Acts only above 72% AI confidence",
            "Skips counter-trend setups",
            "Stop moves to break-even at 0.8R",
            "Stands down for the day at the loss budget",
        ),
    ),
    AI_DAILY_TRADER(
        "AI Daily Trader", "Balanced daily trading",
        "For traders who want steady, planned daily activity",
        "Intraday / swing: trend and momentum setups with balanced stops and 2.2R targets.",
        "Moderate", "3–6 trades a day",
        1.0, 2.0, 1.0, 5.0, 10.0, 6, 3, ExecutionBehaviour.ACTIVE,
        listOf(
            "Six-model ensemble on every pair",
            "Acts above 62% AI confidence",
            "Break-even at 0.7R, then a trailing stop",
            "Daily and weekly loss budgets",
        ),
    ),
    AI_ACTIVE(
        "AI Active", "Higher activity, higher risk",
        "For experienced traders who accept larger swings",
        "Short horizon: more setups, tighter stops and counter-trend entries. Requires extended confirmation.",
        "High", "Up to 12 trades a day",
        2.0, 5.0, 3.0, 10.0, 20.0, 12, 5, ExecutionBehaviour.AGGRESSIVE,
        listOf(
            "Acts above 55% AI confidence",
            "Takes counter-trend setups",
            "Trails the stop from 1R",
            "Extended confirmation with rupee loss scenarios",
        ),
    ),
    AI_CUSTOM(
        "AI Custom", "You set every limit",
        "For traders who want to configure the agent themselves",
        "Trader-defined: choose risk per trade, budgets, trade count, open positions and behaviour.",
        "You decide", "Set by you",
        0.25, 5.0, 1.0, 5.0, 10.0, 6, 3, ExecutionBehaviour.ACTIVE,
        listOf(
            "Risk per trade from 0.25% to 5%",
            "Your own daily and weekly budgets",
            "Choose conservative, active or aggressive execution",
            "Same risk checks on every trade",
        ),
    );

    /** Same rule as [AgentConfig.needsExtendedConfirmation], applied to the package's default risk. */
    val needsExtendedConfirmation: Boolean get() = defaultRiskPct > 2.0

    /** The package's starting config for [capital] USD. */
    fun defaultConfig(capital: Double, usdInr: Double = Money.DEFAULT_USD_INR): AgentConfig = AgentConfig(
        pkg = this,
        allocatedCapitalUsd = capital,
        usdInr = usdInr,
        riskPerTradePct = defaultRiskPct,
        maxDailyLossPct = defaultDailyBudgetPct,
        maxWeeklyLossPct = defaultWeeklyBudgetPct,
        maxOpenPositions = defaultMaxOpenPositions,
        maxTradesPerDay = defaultMaxTradesPerDay,
        behaviour = behaviour,
    )

    companion object {
        val default: AgentPackage = AI_DAILY_TRADER
    }
}
