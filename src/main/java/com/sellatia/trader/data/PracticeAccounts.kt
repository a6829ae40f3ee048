package com.sellatia.trader.data

/**
 * Pick a reusable DEMO trading account for guided demo connect.
 */
object PracticeAccounts {

    /**
     * Eligible demo accounts: active (or blank status) only, bound ids skipped,
     * ordered by creation time, oldest first.
     */
    fun candidates(
        accounts: List<TradingAccountSummary>,
        boundIds: Set<String>,
    ): List<TradingAccountSummary> =
        accounts
            .filter { TerminalDemo.isDemoEnvironment(it.environment) }
            .filter { it.status.isBlank() || it.status.equals("ACTIVE", ignoreCase = true) }
            .filter { it.id !in boundIds }
            .sortedBy { it.createdAt ?: "" }

    /**
     * Prefers the eligible account with id [prefer], otherwise the first candidate.
     * Null when there is no eligible account.
     */
    fun pick(
        accounts: List<TradingAccountSummary>,
        boundIds: Set<String>,
        prefer: String? = null,
    ): TradingAccountSummary? {
        val eligible = candidates(accounts, boundIds)
        if (prefer != null) {
            // A preferred id that is bound, inactive or not demo falls through to the oldest
            // candidate.
            eligible.firstOrNull { it.id == prefer }?.let { return it }
        }
        return eligible.firstOrNull()
    }

    /**
     * Rows without a tradingAccountId are dropped, and duplicate ids collapse into one entry.
     */
    fun boundIds(direct: List<MetaApiConnectionRow>): Set<String> =
        direct.mapNotNull { it.tradingAccountId }.toSet()
}
