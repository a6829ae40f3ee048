/*
 * Holds one account connection: its status, broker and login details, balance and equity figures,
 * and autopilot and kill-switch flags. Many fields default to null, and stale defaults to true.
 * Activation and the two blocking flags are derived from the stored fields each time they are
 * read, so they follow copy() changes.
 */
package com.sellatia.trader.data

/** A MetaApi account connection row. */
data class MetaApiConnectionRow(
    val id: String,
    val status: String,
    val label: String?,
    val accountKind: String?,
    val currency: String?,
    val balance: String?,
    val tradingAccountId: String?,
    val bound: Boolean,
    val autopilotStatus: String?,
    val hasRiskProfile: Boolean,
    val realActivationRequired: Boolean,
    val brokerName: String? = null,
    val serverName: String? = null,
    val loginMasked: String? = null,
    val leverage: Int? = null,
    val equity: String? = null,
    val floatingPnl: String? = null,
    val lastSnapshotAt: String? = null,
    val ageSeconds: Int? = null,
    val stale: Boolean = true,
    val killSwitch: Boolean = false,
    val executionCapability: String? = null,
    val autoTradingNote: String? = null,
    val freshnessWarning: String? = null,
    val realActivation: String? = null,
    val executionMode: String? = null,
    val realActivationMessage: String? = null,
) {
    /** Computed with [RealActivationRules]. */
    val activation: RealActivation get() = RealActivationRules.of(this)
    /**
     * The comparison ignores case, so "needs_paid_plan" also counts. A null realActivation yields
     * false rather than throwing.
     */
    val needsPaidPlan: Boolean get() = realActivation.equals("NEEDS_PAID_PLAN", ignoreCase = true)
    /**
     * Unlike the check above, accountKind is matched case-sensitively, so "real" gives false. Both
     * conditions must hold.
     */
    val realBlocked: Boolean get() = accountKind == "REAL" && realActivationRequired
}
