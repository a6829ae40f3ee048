package com.sellatia.trader.core

/**
 * The account facts the on-device trainee is allowed to speak from.
 *
 * Most fields are nullable because the app might not have that fact yet, and
 * an answer must SAY that rather than invent.
 */
data class SupportContext(
    val currency: String = "USD",
    val equity: String? = null,
    val balance: String? = null,
    val packName: String? = null,
    val riskPerTrade: String? = null,
    val maxDailyLoss: String? = null,
    val openPositions: Int = 0,
    val maxOpenPositions: Int? = null,
    val autopilotStatus: String? = null,
    val autopilotHaltReason: String? = null,
    /** Set when a trade in this session was refused, and why. */
    val lastRefusal: String? = null,
    val instrumentCount: Int = 0,
    val brokerAccount: String? = null,
    /** "Real" or "Demo" — absent means the app has not read the account. */
    val accountKind: String? = null,
    val accountNumber: String? = null,
)
