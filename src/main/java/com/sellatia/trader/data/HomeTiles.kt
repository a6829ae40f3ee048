package com.sellatia.trader.data

// ═══════════════════════════════════════════════════════════════════════════
//  HOMETILES.KT — the pure rules behind the Home cards + the Autopilot sheet.
//
//  Nothing here touches Android or the network.
// ═══════════════════════════════════════════════════════════════════════════

// ─────────────────────────────────────────────────────────────────────────
//  The account line (the Home "Broker" card's headline)
// ─────────────────────────────────────────────────────────────────────────

/** The Home "Broker" card headline when no account is linked. */
const val NO_ACCOUNT_CONNECTED = "No account connected"

/** The direct-to-MetaApi rail's mode value. */
const val DIRECT_CONNECT_MODE = "METAAPI_CLOUD"

/** One-word account type: DEMO → "Demo", LIVE/REAL → "Real", anything else
 *  lower-cased with its first letter capitalised. */
fun accountKindWord(kind: String): String = when (kind.trim().uppercase()) {
    "DEMO" -> "Demo"
    "LIVE", "REAL" -> "Real"
    else -> kind.lowercase().replaceFirstChar { it.uppercase() }
}

/** Prefer the one-word account type over the raw login id on the card. */
fun kindOrLogin(connection: BrokerConnection): String =
    accountKindWord(connection.accountKind).ifBlank { connection.loginMasked }

/** "{Broker} · {Account kind or login}" — the Home "Broker" card headline. */
fun accountLine(connection: BrokerConnection?): String =
    connection?.let { listOf(it.brokerName, kindOrLogin(it)).filter(String::isNotBlank).joinToString(" · ") }
        ?: NO_ACCOUNT_CONNECTED

// ─────────────────────────────────────────────────────────────────────────
//  Which account is the linked one (the Home "Broker" card)
//
//  A bridge connection wins; otherwise a CONNECTED direct account, then one
//  still connecting. Only when both lists have loaded does "no account"
//  become [LinkedAccount.None]; before that it is [LinkedAccount.Unknown].
// ─────────────────────────────────────────────────────────────────────────

/** A row that is on its way but not yet a trading account. */
private val DIRECT_CONNECTING = setOf("PENDING", "PROVISIONING", "DEPLOYING")

/**
 * Decide the Home "Broker" card's account from the two lists.
 *
 * [prefer] is the id of the connected direct account to pick when there is
 * one; otherwise the first connected one is used.
 */
fun linkedAccount(
    bridge: List<BrokerConnection>,
    bridgeLoaded: Boolean,
    direct: List<MetaApiConnectionRow>,
    directLoaded: Boolean,
    prefer: String? = null,
): LinkedAccount {
    // Any bridge row wins, whatever its status and before the direct list has loaded. Only the
    // first bridge row is used.
    bridge.firstOrNull()?.let { return LinkedAccount.Linked(it) }

    // [prefer] is only honoured among CONNECTED rows. A preferred id that is still connecting
    // falls through to the first connected row.
    val connected = direct.filter { it.status == "CONNECTED" }
    connected.firstOrNull { it.id == prefer }?.let { return LinkedAccount.Linked(it.asConnection()) }
    connected.firstOrNull()?.let { return LinkedAccount.Linked(it.asConnection()) }

    // A connecting row is reported only when no direct row is CONNECTED; the first in list order
    // is taken.
    direct.firstOrNull { it.status in DIRECT_CONNECTING }
        ?.let { return LinkedAccount.Connecting(it) }

    // Until both lists have loaded, an empty result stays Unknown, so a half-loaded state never
    // reads as "no account".
    return if (bridgeLoaded && directLoaded) LinkedAccount.None else LinkedAccount.Unknown
}

/** Project a direct-MetaApi row onto the [BrokerConnection] shape the cards
 *  render with. */
fun MetaApiConnectionRow.asConnection() = BrokerConnection(
    id,
    brokerName ?: label?.substringBefore(" · ") ?: serverName ?: "MT5 account",
    serverName ?: label?.substringAfter(" · ", "") ?: "",
    loginMasked ?: "",
    accountKind ?: "",
    "",
    currency,
    leverage,
    "UNKNOWN",
    "UNKNOWN",
    null,
    executionCapability,
    status,
    DIRECT_CONNECT_MODE,
    killSwitch,
    status == "CONNECTED",
    false,
    false,
    "",
    "",
    if (balance != null || equity != null) BrokerFigures(balance, equity, null, null, null, floatingPnl, null, null) else null,
    lastSnapshotAt,
    ageSeconds,
    stale,
    autoTradingNote ?: "",
    null,
    freshnessWarning,
)

// ─────────────────────────────────────────────────────────────────────────
//  The status tiles on the Home screen
//
//  A bad-tinted tile means the user should stop and look.
// ─────────────────────────────────────────────────────────────────────────

/** Shown on every tile while the connections are still loading. */
private val CHECKING = HomeTile("Checking…", false)

/** The broker-connection tile. */
fun brokerTile(connection: BrokerConnection?, loading: Boolean): HomeTile = when {
    // Loading is checked first, so a connection left over from before is not shown while a reload
    // runs.
    loading -> CHECKING
    connection == null -> HomeTile("Not connected", true)
    !connection.terminalConnected -> HomeTile("${connection.brokerName} · terminal offline", true)
    else -> HomeTile("${connection.brokerName} · connected", false)
}

/** The market-data tile. A rail with no snapshot has NO reading — which is not
 *  the same thing as a reading that is old. */
fun marketDataTile(connection: BrokerConnection?, loading: Boolean): HomeTile = when {
    loading -> CHECKING
    connection == null -> HomeTile("No connection", true)
    // A missing snapshot is checked before `stale`, so a rail with no reading never shows as
    // "Stale".
    connection.lastSnapshotAt == null || connection.ageSeconds == null -> HomeTile("No reading yet", true)
    connection.stale -> HomeTile("Stale · ${ago(connection.ageSeconds)}", true)
    else -> HomeTile("Live · ${ago(connection.ageSeconds)}", false)
}

/** The AI-mode tile, read from the account's execution capability. */
fun aiModeTile(connection: BrokerConnection?, loading: Boolean): HomeTile = when {
    loading -> CHECKING
    connection == null -> HomeTile("Autopilot OFF", true)
    // Any capability other than these three falls to "Autopilot OFF" with a bad tint.
    connection.kavixExecutionCapability == "AUTO_AUTHORIZED" -> HomeTile("Autopilot ON", false)
    connection.kavixExecutionCapability == "MANUAL_AUTHORIZED" -> HomeTile("ON · asks you each time", false)
    connection.kavixExecutionCapability == "PAPER_ONLY" -> HomeTile("Monitoring only", true)
    else -> HomeTile("Autopilot OFF", true)
}

/** The execution tile: whether new orders can be placed on the account. */
fun executionTile(connection: BrokerConnection?, loading: Boolean): HomeTile = when {
    loading -> CHECKING
    connection == null -> HomeTile("No account connected", true)
    // The emergency stop outranks the capability, so an authorised account with the stop on still
    // reads as stopped.
    connection.killSwitch -> HomeTile("EMERGENCY STOP · no new orders", true)
    connection.kavixExecutionCapability != "AUTO_AUTHORIZED" &&
        connection.kavixExecutionCapability != "MANUAL_AUTHORIZED" -> HomeTile("Monitoring only · no orders", true)
    else -> HomeTile(
        if (connection.accountKind.isBlank()) "Orders enabled" else "${connection.accountKind} orders enabled",
        false,
    )
}

/** "4m ago". Negative ages read as "0s ago". */
fun ago(seconds: Int): String = when {
    // Integer division truncates: 59 → "59s ago", 3_599 → "59m ago", 7_199 → "1h ago", 90_000 →
    // "1d ago".
    seconds < 60 -> "${seconds.coerceAtLeast(0)}s ago"
    seconds < 3_600 -> "${seconds / 60}m ago"
    seconds < 86_400 -> "${seconds / 3_600}h ago"
    else -> "${seconds / 86_400}d ago"
}

// ─────────────────────────────────────────────────────────────────────────
//  The autopilot gate
// ─────────────────────────────────────────────────────────────────────────

/** Whether the connection is on the direct-to-MetaApi rail. */
val BrokerConnection.isDirect: Boolean get() = mode == DIRECT_CONNECT_MODE

@JvmName("isDirectConnection")
fun isDirect(connection: BrokerConnection): Boolean = connection.isDirect

/** Autopilot can be turned on when there is an account, its emergency stop is
 *  off, and it is authorised for automatic or manual-approval trading. */
fun canTurnOnAutopilot(connection: BrokerConnection?): Boolean {
    connection ?: return false
    // The emergency stop alone blocks, even on an authorised account.
    if (connection.killSwitch) return false
    return connection.kavixExecutionCapability == "AUTO_AUTHORIZED" ||
        connection.kavixExecutionCapability == "MANUAL_AUTHORIZED"
}

/**
 * The explanation of WHY autopilot cannot be turned on. Returns null when it
 * CAN, so the caller shows no apology it has not earned.
 */
fun autopilotBlockedReason(connection: BrokerConnection?): String? = when {
    // Order matters: PAPER_ONLY is matched before the direct-rail branch, so a direct
    // monitoring-only account gets this text, not its banner.
    connection == null -> "Connect your MT5 account first."
    connection.killSwitch -> "Emergency stop is on. No new orders until it is released."
    connection.kavixExecutionCapability == "PAPER_ONLY" -> "This account is set to monitoring only."
    // Direct accounts carry their own banner explaining why they are read-only.
    connection.isDirect && !canTurnOnAutopilot(connection) ->
        connection.readOnlyBanner.ifBlank { "Autopilot is off for this account. Switch it on to accept the terms." }
    // Reached only by bridge accounts that are neither stopped, paper-only nor authorised.
    !canTurnOnAutopilot(connection) -> "Finish authorising Autopilot for this account on the web."
    else -> null
}

/** The headline the Autopilot card shows, in precedence order. */
fun autopilotHeadline(connection: BrokerConnection?, agentStatus: String?): String = when {
    // The emergency stop outranks any agent status.
    connection?.killSwitch == true -> "Stopped · no new orders"
    agentStatus == "HALTED" -> "Autopilot halted"
    agentStatus == "PAUSED_OBJECTIVE" -> "Paused · objective reached"
    // ACTIVE reads as trading only while the gate still passes; otherwise it falls to "Autopilot
    // OFF".
    agentStatus == "ACTIVE" && canTurnOnAutopilot(connection) -> "AI is trading"
    else -> "Autopilot OFF"
}

/** The readiness checklist. Empty means ready. */
fun autopilotReadinessSteps(connection: BrokerConnection?): List<String> = buildList {
    // With no account, the checklist has this one step.
    if (connection == null) {
        add("Connect your MT5 account")
    } else if (connection.isDirect) {
        // With the stop on, the gate also fails, so a direct account lists both steps.
        if (connection.killSwitch) add("Release the emergency stop")
        if (!canTurnOnAutopilot(connection)) {
            // The account's banner names the reason when it has one.
            add(connection.readOnlyBanner.ifBlank { "Switch Autopilot on and accept the terms" })
        }
    } else {
        // The stale hint appears only when the terminal is up and CONNECTED; otherwise the user is
        // told to open MT5.
        if (connection.terminalConnected && connection.status == "CONNECTED") {
            if (connection.stale) add("Keep MetaTrader 5 open — the last reading is old")
        } else {
            add("Open MetaTrader 5 on your PC")
        }
        // Bridge steps add up: the stop, Algo Trading and authorisation can all be listed at once.
        if (connection.killSwitch) add("Release the emergency stop")
        // `== false` means an unknown (null) Algo Trading state adds no step.
        if (connection.terminalAutoTradingEnabled == false) add("Turn on Algo Trading in MT5")
        // Both authorised capabilities need no step; any unknown value asks for authorisation.
        when (connection.kavixExecutionCapability) {
            "MANUAL_AUTHORIZED" -> Unit
            "PAPER_ONLY" -> add("This account is set to monitoring only")
            "AUTO_AUTHORIZED" -> Unit
            else -> add("Finish authorising Autopilot on the web")
        }
    }
}
