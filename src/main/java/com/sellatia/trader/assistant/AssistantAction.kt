package com.sellatia.trader.assistant

import com.sellatia.trader.core.AgentPackage

/**
 * Side-effects the assistant is allowed to perform. There is no action that can enable
 * live trading, disable the risk guard, change the SL/TP methodology or move the
 * account-size baseline.
 */
sealed interface AssistantAction {
    /** Turn the auto-trader on/off. */
    data class SetAutoTrade(val enabled: Boolean) : AssistantAction

    /** Switch the active agent package. */
    data class SwitchPackage(val pkg: AgentPackage) : AssistantAction

    /** Take the current signal for [symbol]. */
    data class TakeTrade(val symbol: String) : AssistantAction

    /** Close every open position. */
    data class CloseAll(val confirmed: Boolean) : AssistantAction
}
