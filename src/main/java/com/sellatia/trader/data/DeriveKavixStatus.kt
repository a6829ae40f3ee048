/*
 * Builds a KavixStatusView for a broker connection from the connection itself, the latest scan
 * verdict, the plan count, the agent status and a busy flag. It first gathers blockers, taking
 * them from the connection's health when that is present and otherwise from the connection's raw
 * flags. It then picks one status through a when whose branch order sets the priority.
 */
package com.sellatia.trader.data

fun deriveKavixStatus(
    connection: BrokerConnection?,
    scanVerdict: String?,
    planCount: Int,
    agentStatus: String?,
    busy: Boolean,
): KavixStatusView {
    // Without a connection there is nothing to read, so the view carries SETUP_REQUIRED, one fixed
    // blocker and no account details.
    if (connection == null) {
        return KavixStatusView(
            status = KavixStatus.SETUP_REQUIRED,
            accountKind = null,
            loginMasked = null,
            serverName = null,
            evidenceAgeSeconds = null,
            venueClockSkewSeconds = null,
            blockers = mutableListOf(
                KavixBlocker(
                    "No MT5 account",
                    "Pair a MetaTrader account to give KAVIX something to read.",
                ),
            ),
            isRealMoney = false,
        )
    }

    val blockers = mutableListOf<KavixBlocker>()
    val health = connection.health
    // Health, when present, takes the place of the separate flag checks: a non-live health adds
    // exactly one blocker from its headline and detail, while the flag path can add up to four.
    if (health != null) {
        if (!health.live) blockers += KavixBlocker(health.headline, health.detail)
    } else {
        if (connection.killSwitch) {
            blockers += KavixBlocker(
                "Account stop engaged",
                "You stopped this connection. Resume it to let KAVIX read again.",
            )
        }
        if (connection.status != "CONNECTED") {
            blockers += KavixBlocker(
                "Connection ${connection.status.lowercase()}",
                "The bridge has not confirmed this account.",
            )
        }
        if (!connection.terminalConnected) {
            blockers += KavixBlocker(
                "Terminal offline",
                "Your MetaTrader terminal is not connected to the broker.",
            )
        }
        if (connection.stale) {
            blockers += KavixBlocker(
                "Readings are stale",
                "The last reading is older than KAVIX will trade on.",
            )
        }
    }
    // This check runs on both paths, so an unconfirmed permission is listed even when health
    // reports live.
    if (connection.credentialAccessMode == "UNKNOWN") {
        blockers += KavixBlocker(
            "Permission unconfirmed",
            "The venue has not stated what this login may do.",
        )
    }

    val isReal = connection.accountKind.equals("REAL", ignoreCase = true)
    // Health's live value wins when present; otherwise all four flags must pass, so a CONNECTED,
    // terminal-connected, fresh connection with killSwitch set still reads as not live.
    val readsLive = health?.live ?: (
        !connection.killSwitch &&
            connection.status == "CONNECTED" &&
            connection.terminalConnected &&
            !connection.stale
        )

    // The first matching branch wins: stops beat pauses, pauses beat connectivity, and
    // connectivity beats busy and plans, so busy with planCount 3 gives ANALYSING.
    val status = when {
        connection.killSwitch -> KavixStatus.EMERGENCY_STOPPED
        health?.state == "STOPPED" -> KavixStatus.EMERGENCY_STOPPED
        agentStatus == "HALTED" -> KavixStatus.EMERGENCY_STOPPED
        agentStatus == "PAUSED_OBJECTIVE" -> KavixStatus.PAUSED
        // When not live, only a health state of AWAITING_FIRST_READING or a PENDING connection
        // counts as connecting; anything else falls back to SETUP_REQUIRED.
        !readsLive -> if (
            health?.state == "AWAITING_FIRST_READING" || connection.status == "PENDING"
        ) {
            KavixStatus.CONNECTING
        } else {
            KavixStatus.SETUP_REQUIRED
        }
        busy -> KavixStatus.ANALYSING
        planCount > 0 -> KavixStatus.PLAN_READY
        // Acting needs both AUTO_AUTHORIZED capability and an ACTIVE agent; an accountKind of REAL
        // in any letter case then selects LIVE_ACTIVE over PAPER_ACTIVE.
        connection.kavixExecutionCapability == "AUTO_AUTHORIZED" &&
            agentStatus == "ACTIVE" ->
            if (isReal) KavixStatus.LIVE_ACTIVE else KavixStatus.PAPER_ACTIVE
        scanVerdict != null -> KavixStatus.MONITORING
        else -> KavixStatus.MONITORING
    }

    return KavixStatusView(
        status = status,
        accountKind = connection.accountKind,
        loginMasked = connection.loginMasked,
        serverName = connection.serverName,
        evidenceAgeSeconds = connection.ageSeconds,
        venueClockSkewSeconds = null,
        blockers = blockers,
        isRealMoney = isReal,
        connectionState = health?.state,
        connectionHeadline = health?.headline,
        // Only reported while the connection is not live.
        connectionAction = if (health?.live == true) null else health?.action,
    )
}
