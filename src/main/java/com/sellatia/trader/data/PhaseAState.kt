package com.sellatia.trader.data

/** What the market-data backend last gave PhaseAViewModel: quotes, session, and the AI plan for [selectedSymbol]. */
data class PhaseAState(
    val backendState: BackendState = BackendState.CONNECTING,
    val backendHealthy: Boolean = false,
    val marketOpen: Boolean = false,
    val session: String = "",
    val markets: List<MobileMarketRow> = emptyList(),
    val selectedSymbol: String = "EURUSD",
    val plan: MobileAiPlan? = null,
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val updatedAt: Long? = null,
)
