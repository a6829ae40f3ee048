package com.sellatia.trader.data

/**
 * Which MT5 account Autopilot can be switched on for when several are connected.
 */
object AutopilotTarget {

    /**
     * True when two or more accounts are connected and the target connection's
     * trading account is missing or not the app's own account.
     */
    fun blocked(
        direct: List<MetaApiConnectionRow>,
        targetConnectionId: String?,
        appAccountId: String?,
    ): Boolean {
        // Only CONNECTED rows count. With fewer than two, Autopilot is never blocked.
        if (direct.filter { it.status == "CONNECTED" }.size < 2) return false
        // No row matching targetConnectionId, or a row with no trading account, blocks.
        val target = direct.firstOrNull { it.id == targetConnectionId }?.tradingAccountId
            ?: return true
        // An unknown app account also blocks.
        return appAccountId == null || target != appAccountId
    }

    /**
     * Account kind, broker and masked login joined; blank parts are left out.
     */
    fun line(row: MetaApiConnectionRow?): String? = row?.let {
        // Blank parts are dropped so the joined line never holds an empty part between separators.
        listOf(AccountLabels.label(AccountLabels.kindOf(it.accountKind)), it.brokerName.orEmpty(), it.loginMasked.orEmpty())
            .filter { part -> part.isNotBlank() }
            .joinToString(" · ")
    }

    const val BLOCKED =
        "With more than one MT5 account, the app can pause and stop Autopilot on " +
        "one of them only, so it cannot be switched on for this account here. " +
        "Message the KAVIX team in KAVIX Live and we will set it up with you."
}
