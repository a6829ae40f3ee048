package com.sellatia.trader.data

/**
 * A demo account's ledger and AI state merged into one snapshot, together with
 * the moment it was read.
 */
data class DemoState(
  val accountId: String,
  val accountNumber: String,
  val currency: String,
  val leverage: Int?,
  val balance: String?,
  val equity: String?,
  val floatingPnl: String?,
  val openPositions: Int?,
  /** The positions this account holds. */
  val positions: List<OpenPosition> = emptyList(),
  val agentStatus: String?,
  val haltReason: String? = null,
  val lastRunAt: String? = null,
  val watching: Int? = null,
  /** The timeframe the agent decides on, as reported by the agent. */
  val timeframe: String? = null,
  /** When this state was read, in epoch millis. */
  val readAt: Long = 0L,
) {
  /** The agent counts as running when active or paused on its objective. */
  val aiOn: Boolean get() = agentStatus == "ACTIVE" || agentStatus == "PAUSED_OBJECTIVE"
  /**
   * A halted agent is not aiOn, so a halted account with no positive balance counts as fresh.
   */
  val halted: Boolean get() = agentStatus == "HALTED"

  /** An account with no positive balance and no running AI. */
  val fresh: Boolean get() = !funded && !aiOn

  /** True when the balance parses to a positive number. */
  val funded: Boolean get() = (balance?.toDoubleOrNull() ?: 0.0) > 0.0

  companion object {
    /**
     * Builds a state from fresh readings, falling back to [previous] for fields
     * a sparse response left out, as long as it belongs to the same account.
     */
    fun of(
      account: TradingAccountSummary,
      ledger: AccountState?,
      autopilot: AutopilotSnapshot?,
      previous: DemoState? = null,
      now: Long = System.currentTimeMillis(),
    ): DemoState {
      // A previous state from a different account is ignored, so its values never fill gaps in
      // this one.
      val kept = previous?.takeIf { it.accountId == account.id }

      // readAt is always now, even when every value is carried over. A reading with an agent but
      // no halt reason clears haltReason; other fields keep old values instead.
      return DemoState(
        accountId = account.id,
        accountNumber = account.accountNumber,
        currency = ledger?.currency ?: kept?.currency ?: account.currency,
        leverage = account.leverage,
        balance = ledger?.balance ?: kept?.balance,
        equity = ledger?.equity ?: kept?.equity,
        floatingPnl = ledger?.floatingPnl ?: kept?.floatingPnl,
        openPositions = ledger?.openPositions ?: kept?.openPositions,
        positions = ledger?.positions ?: kept?.positions ?: emptyList(),
        agentStatus = autopilot?.agent?.status ?: kept?.agentStatus,
        haltReason = if (autopilot == null) kept?.haltReason else autopilot.agent?.haltReason,
        lastRunAt = autopilot?.agent?.lastRunAt ?: kept?.lastRunAt,
        watching = autopilot?.agent?.watchlist?.size ?: kept?.watching,
        timeframe = autopilot?.agent?.timeframe ?: kept?.timeframe,
        readAt = now,
      )
    }
  }
}
