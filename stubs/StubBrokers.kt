/*
 * Stand-in for the backend's broker side (part of StubBackend): /v1/brokers (the broker directory,
 * connect and activation, MetaTrader connections, bridge agents and broker AI) over in-memory accounts.
 */
package stubs

import kotlin.math.absoluteValue

internal class Srv(val id: String, val name: String, val kind: String)
internal class Brk(val id: String, val name: String, val code: String, val family: String, val suffix: String, val aliases: List<String>, val servers: List<Srv>, val owner: String? = null)

private fun brk(code: String, name: String, family: String, suffix: String, srv: String) = Brk("brk_" + code.lowercase(), name, code, family, suffix, listOf(srv, code.lowercase()),
    listOf(Srv("srv_${code.lowercase()}_demo", "$srv-Demo", "DEMO"), Srv("srv_${code.lowercase()}_live", "$srv-Live", "REAL"), Srv("srv_${code.lowercase()}_live2", "$srv-Live2", "REAL")))

internal val BROKERS = listOf(brk("ORION", "Orion Markets", "INDIVIDUAL_MT5_BRIDGE", "", "OrionMarkets"), brk("TESSERA", "Tessera FX", "BROKER_MANAGER_API", ".r", "TesseraFX"),
    brk("HALCYON", "Halcyon Trade", "INDIVIDUAL_MT5_BRIDGE", "m", "HalcyonTrade"), brk("MERIDIAN", "Meridian Capital", "INDIVIDUAL_MT5_BRIDGE", ".pro", "MeridianCapital"))
// Brokers only the directory lists (one with its servers, one with none): a user adopts their server before connecting.
private val DIRECTORY_ONLY = listOf(brk("CORVID", "Corvid Markets", "INDIVIDUAL_MT5_BRIDGE", "", "CorvidMarkets"), Brk("brk_lumen", "Lumen Prime", "LUMEN", "INDIVIDUAL_MT5_BRIDGE", "", listOf("lumen"), emptyList()))
private val EXOTICS = listOf("USDTRY", "USDZAR", "USDMXN")
private const val TERMS = "2024-06-01"

internal class Conn(val id: String, val userId: String, val broker: Brk, val server: Srv, val login: String, val meta: Boolean, var acct: Acct) {
    var agentId: String? = null; var polls = 0; var status = "PENDING"; var activated = false; var tradingAccountId: String? = null
    var lastError: String? = null; var pwOk = true; var consent = false; val createdAt = iso(); var readAt = now()
    val kind get() = if (server.kind == "REAL") "REAL" else "DEMO"
    val connected get() = status == "CONNECTED"
    val ended get() = status == "DISCONNECTED" || status == "FAILED"
    val masked get() = login.take(2) + "*".repeat((login.length - 4).coerceAtLeast(1)) + login.takeLast(2)
}

private fun StubState.brokers(u: User) = BROKERS + adopted.filter { it.owner == u.id }
private fun StubState.conn(r: Req, meta: Boolean? = null): Conn { val u = user(r); return conns.firstOrNull { it.id == (r.p.firstOrNull() ?: r.query("connectionId") ?: r.str("connectionId")) && it.userId == u.id && (meta == null || it.meta == meta) }
    ?: throw Fail(404, "CONNECTION_NOT_FOUND", "No such broker connection") }

private fun StubState.openConn(u: User, srv: Srv, login: String, meta: Boolean): Conn {
    if (!login.all { it.isDigit() } || login.length !in 4..12) throw Fail(400, "INVALID_LOGIN", "The MT5 login is a number of 4 to 12 digits")
    if (conns.any { it.userId == u.id && it.login == login && it.server == srv && !it.ended }) throw Fail(409, "ALREADY_CONNECTED", "Login $login on ${srv.name} is already connected")
    val b = brokers(u).first { srv in it.servers }
    // A MetaTrader login gets a trading account of its own; a bridge reads and trades the app's own account.
    val a = if (meta) newAcct(u, if (srv.kind == "REAL") "REAL" else "DEMO", login) else accts.firstOrNull { it.userId == u.id && it.env == "LIVE" } ?: newAcct(u, "LIVE")
    // The starting balance comes from a hash of login plus server name instead of a broker
    // reading: 500 plus a multiple of 100 below 9,500, so from 500 to 9,900 USD. The same login on
    // the same server always starts with the same figure.
    if (txns.none { it.acct == a.id }) post(a, "BROKER_SYNC", 500.0 + (login + srv.name).hashCode().absoluteValue % 95 * 100.0, "Balance read from ${srv.name}", "MT5-$login")
    return Conn(newId("con"), u.id, b, srv, login, meta, a).also { conns += it }
}

private fun StubState.step(c: Conn) {
    c.polls++; c.readAt = now()
    if (c.status in setOf("CONNECTED", "FAILED", "DISCONNECTED")) return
    c.status = when {
        !c.pwOk -> { c.lastError = "Invalid login or password for ${c.masked} on ${c.server.name} (E_AUTH)"; "FAILED" }
        // A connection becomes CONNECTED on its second poll without any MT5 server being
        // contacted. Its login is never checked against a broker, as a real terminal's would be.
        c.polls >= 2 -> "CONNECTED".also { notify(c.userId, "ACCOUNT", "${c.broker.name} connected", "MT5 ${c.masked} on ${c.server.name} is connected.") }
        else -> if (c.meta) "DEPLOYING" else "PAIRING"
    }
}

/** Real money: a REAL account, or one that a live link to a real server trades. */
internal fun StubState.realMoney(a: Acct) = a.env == "REAL" || conns.any { it.acct == a && it.kind == "REAL" && !it.ended }

private fun StubState.figures(c: Conn) = fig(c.acct).let { f -> mapOf("balance" to m2(f.balance), "equity" to m2(f.equity), "usedMargin" to m2(f.used), "freeMargin" to m2(f.free),
    "marginLevel" to f.level?.let { m2(it) }, "floatingPnl" to m2(f.floating), "openPositions" to f.open, "pendingOrders" to 0, "currency" to "USD", "leverage" to c.acct.leverage) }

private fun StubState.capability(c: Conn) = when { !c.connected -> "UNAVAILABLE"; c.activated || c.consent -> "AUTO_AUTHORIZED"; c.kind == "DEMO" -> "PAPER_ONLY"; else -> "MANUAL_AUTHORIZED" }

private fun StubState.connJson(c: Conn): Map<String, Any?> {
    val age = ((now() - c.readAt) / 1000).toInt(); val live = c.connected
    return mapOf("id" to c.id, "broker" to mapOf("name" to c.broker.name), "server" to mapOf("name" to c.server.name),
        "account" to mapOf("loginMasked" to c.masked, "kind" to c.kind, "marginMode" to "HEDGING", "currency" to "USD", "leverage" to c.acct.leverage),
        "credentialAccessMode" to "TRADE_ENABLED", "terminalAutoTradingEnabled" to live, "kavixExecutionCapability" to capability(c),
        "status" to c.status, "mode" to c.broker.family, "killSwitch" to false, "terminalConnected" to live, "tradeAllowed" to live, "tradeExpert" to live,
        "agent" to mapOf("name" to (bridgeAgents.firstOrNull { it["id"] == c.agentId }?.get("name") ?: "KAVIX bridge")), "terminal" to mapOf("instanceKey" to "mt5-${c.id.takeLast(8)}"),
        "figures" to if (live) figures(c) else null, "lastSnapshotAt" to if (live) iso(c.readAt) else null, "ageSeconds" to if (live) age else JNull, "stale" to !live,
        "banners" to mapOf("readOnly" to if (c.activated) "KAVIX may place trades on this account within your risk limits." else "KAVIX only reads this account until you activate trading.",
            "freshnessWarning" to if (live) null else "Waiting for the first reading from the terminal."),
        "health" to mapOf("state" to if (live) "LIVE" else if (c.status == "DISCONNECTED") "STOPPED" else "AWAITING_FIRST_READING",
            "headline" to if (live) "Connected to ${c.server.name}" else "Connecting to ${c.server.name}", "detail" to "Checked ${c.polls} time(s)",
            "live" to live, "figuresOutOfDate" to !live, "ageSeconds" to if (live) age else JNull))
}

private fun StubState.metaRow(c: Conn): Map<String, Any?> {
    val u = users.first { it.id == c.userId }; val needsPlan = c.kind == "REAL" && !paid(u)
    val activation = if (needsPlan) mapOf("state" to "NEEDS_PAID_PLAN", "message" to "Real-money trading starts after your plan is paid") else mapOf("state" to "ACTIVE", "message" to "Trading is active")
    return mapOf("id" to c.id, "kind" to "METAAPI", "status" to c.status, "label" to "${c.broker.name} ${c.masked}", "tradingAccountId" to (c.tradingAccountId ?: c.acct.id.takeIf { c.connected }),
        "bound" to (c.tradingAccountId != null), "account" to mapOf("kind" to c.kind, "currency" to "USD", "loginMasked" to c.masked, "leverage" to c.acct.leverage),
        "figures" to if (c.connected) figures(c) else null, "autopilot" to mapOf("status" to agent(c.acct).status, "hasRiskProfile" to true),
        "execution" to mapOf("realActivationRequired" to (c.kind == "REAL"), "autoTradingNote" to if (c.consent) "Autopilot consent given" else "Autopilot needs your consent"),
        "broker" to mapOf("name" to c.broker.name), "server" to mapOf("name" to c.server.name),
        "lastSnapshotAt" to iso(c.readAt), "ageSeconds" to ((now() - c.readAt) / 1000).toInt(), "stale" to !c.connected, "killSwitch" to false, "kavixExecutionCapability" to capability(c),
        "realActivation" to activation, "executionMode" to if (needsPlan) "READ_ONLY" else "AUTO")
}

private fun StubState.metaStatus(c: Conn) = mapOf("connection" to mapOf("id" to c.id, "status" to c.status, "isDemo" to (c.kind == "DEMO"),
    "demoExpiresAt" to if (c.kind == "DEMO") iso(now() + 30L * 86_400_000) else null, "figures" to if (c.connected) figures(c) else null, "lastError" to c.lastError,
    "tradingAccountId" to (c.tradingAccountId ?: c.acct.id.takeIf { c.connected })))

private fun brokerPos(p: Pos) = mapOf("ticket" to p.id, "symbol" to p.s.code, "side" to p.side, "volume" to dec(p.open, 2), "openPrice" to px(p.s, p.entry), "profit" to m2(p.floating()),
    "currentPrice" to px(p.s, p.exit()), "stopLoss" to p.sl?.let { px(p.s, it) }, "takeProfit" to p.tp?.let { px(p.s, it) }, "swap" to "0.00", "magic" to "0", "comment" to "kavix", "openedAt" to p.openedAt)

private fun StubState.authorization(c: Conn) = mapOf("authorization" to mapOf("status" to if (c.activated) "ACTIVE" else if (c.connected) "READY" else "PENDING",
    "blockedReason" to if (c.connected) null else "The terminal has not reported yet",
    "safety" to mapOf("checks" to listOf(mapOf("code" to "TERMINAL_CONNECTED", "passed" to c.connected, "detail" to if (c.connected) "The terminal reports" else "No report from the terminal yet", "terminal" to true),
        mapOf("code" to "ACCOUNT_MATCH", "passed" to c.connected, "detail" to "Login ${c.masked} on ${c.server.name}", "terminal" to true),
        mapOf("code" to "PLAN", "passed" to (c.kind == "DEMO" || paid(users.first { it.id == c.userId })), "detail" to if (c.kind == "DEMO") "Demo accounts need no plan" else "Real accounts need an active plan"))),
    "execution" to mapOf("enabled" to c.activated, "reason" to if (c.activated) "KAVIX may trade within your limits" else "Activate trading to let KAVIX place orders")))

private fun StubState.universe(c: Conn): Map<String, Any?> {
    if (!c.connected) throw Fail(409, "NOT_CONNECTED", "${c.server.name} is not connected yet")
    val suffix = c.broker.suffix
    return mapOf("connectionId" to c.id, "eligible" to SYMS.map { mapOf("brokerSymbol" to it.code + suffix, "canonicalSymbol" to it.code, "assetClass" to it.type, "quoteAgeSeconds" to 0, "venueClockSkewSeconds" to 0) },
        "excluded" to EXOTICS.map { mapOf("brokerSymbol" to it + suffix, "reason" to "No reference price for $it") },
        "counts" to mapOf("brokerListed" to SYMS.size + EXOTICS.size, "mapped" to SYMS.size, "freshQuotes" to SYMS.size, "eligible" to SYMS.size),
        "provenance" to mapOf("brokerSymbolsFrom" to "MT5 terminal symbol list", "quotesFrom" to "stand-in price source"))
}

private fun StubState.aiRisk(c: Conn): Map<String, Any?> {
    val f = fig(c.acct); val checks = listOf("TERMINAL_CONNECTED" to c.connected, "ACCOUNT_FUNDED" to (f.equity > 0), "MARGIN_LEVEL" to ((f.level ?: 1000.0) > 200), "KILL_SWITCH" to true)
    return mapOf("connectionId" to c.id, "evaluatedAt" to iso(), "checks" to checks.map { (k, ok) -> mapOf("code" to k, "status" to if (ok) "PASS" else "FAIL", "detail" to when (k) {
        "ACCOUNT_FUNDED" -> "Equity ${m2(f.equity)} USD"; "MARGIN_LEVEL" -> "Margin level ${f.level?.let { m2(it) + "%" } ?: "free"}"; "KILL_SWITCH" -> "Kill switch off"; else -> "Status ${c.status}" }) },
        "cleanForPaper" to checks.all { it.second }, "cleanForAnalysis" to c.connected)
}

private val FRESH = mapOf("classification" to "FRESH", "thresholdSeconds" to 30, "ageSeconds" to 0, "basedOn" to "bridge capture time")
private fun clock() = mapOf("venueTickTime" to iso(), "bridgeCapturedAtUtc" to iso(), "venueClockSkewSeconds" to 0, "candleTimestampsAreVenueLabels" to true)

internal fun StubBackend.brokerRoutes() {
    on("GET /v1/brokers/connect/brokers") { r -> val u = st.user(r); mapOf("brokers" to st.brokers(u).map { mapOf("id" to it.id, "name" to it.name, "code" to it.code, "connectorFamily" to it.family, "serverCount" to it.servers.size) }) }
    on("GET /v1/brokers/connect/servers") { r -> val u = st.user(r); val b = st.brokers(u).firstOrNull { it.id == r.query("brokerId") } ?: throw Fail(404, "BROKER_NOT_FOUND", "No such broker")
        mapOf("servers" to b.servers.map { mapOf("id" to it.id, "name" to it.name, "kind" to it.kind, "enabled" to true) }) }
    on("GET /v1/brokers/connect/directory") { r -> val u = st.user(r); mapOf("brokers" to (st.brokers(u) + DIRECTORY_ONLY).map { b -> mapOf("code" to b.code, "name" to b.name, "aliases" to b.aliases,
        "servers" to b.servers.map { mapOf("name" to it.name, "kind" to it.kind, "source" to if (b.owner == null) "directory" else "you") }) }) }
    on("POST /v1/brokers/connect/directory/adopt") { r ->
        val u = st.user(r); val name = r.need("serverName"); val kind = r.str("serverKind")?.takeIf { it == "DEMO" || it == "REAL" } ?: if ("demo" in name.lowercase()) "DEMO" else "REAL"
        if (!Regex("^[A-Za-z0-9._-]{3,40}$").matches(name)) throw Fail(400, "INVALID_SERVER", "$name does not look like an MT5 server name")
        val code = r.need("brokerCode").uppercase()
        val srv = st.brokers(u).flatMap { it.servers }.firstOrNull { it.name.equals(name, true) } ?: Srv(newId("srv"), name, kind)
        val b = st.brokers(u).firstOrNull { srv in it.servers } ?: Brk(newId("brk"), r.str("brokerName") ?: code, code, "INDIVIDUAL_MT5_BRIDGE", "", listOf(code.lowercase()), listOf(srv), u.id).also { st.adopted += it }
        mapOf("broker" to mapOf("id" to b.id, "name" to b.name, "code" to b.code, "connectorFamily" to b.family), "server" to mapOf("id" to srv.id, "name" to srv.name, "kind" to srv.kind))
    }
    on("GET /v1/brokers/agents") { r -> val u = st.user(r); mapOf("agents" to st.bridgeAgents.filter { it["userId"] == u.id }.map { it - "userId" }) }
    on("POST /v1/brokers/agents") { r -> val u = st.user(r)
        val a = mapOf("id" to newId("agt"), "name" to (r.str("name") ?: "Bridge ${st.bridgeAgents.size + 1}"), "status" to "REGISTERED", "userId" to u.id, "connectorKind" to (r.str("connectorKind") ?: "MT5_TERMINAL_BRIDGE"))
        st.bridgeAgents += a; mapOf("agent" to a - "userId") }
    on("POST /v1/brokers/connect/start") { r ->
        val u = st.user(r); val srv = st.brokers(u).flatMap { it.servers }.firstOrNull { it.id == r.str("brokerServerId") } ?: throw Fail(404, "SERVER_NOT_FOUND", "No such broker server")
        val c = st.openConn(u, srv, r.need("login"), false); c.agentId = r.str("bridgeAgentId")
        mapOf("connection" to mapOf("id" to c.id, "connectorFamily" to c.broker.family), "secret" to "kxs_" + newId("s").drop(2) + newId("t").drop(2))
    }
    on("POST /v1/brokers/connect/{}/pair") { r -> val c = st.conn(r, false); st.step(c); mapOf("connection" to st.connJson(c), "backend" to r.str("backend")) }
    on("POST /v1/brokers/connect/{}/verify") { r -> val c = st.conn(r, false); st.step(c)
        mapOf("verified" to c.connected, "reason" to if (c.connected) "The terminal reported login ${c.masked}" else "Waiting for the bridge to report the terminal (check ${c.polls})", "connection" to st.connJson(c)) }
    on("GET /v1/brokers/connect/{}/authorization") { r -> st.authorization(st.conn(r, false)) }
    on("POST /v1/brokers/connect/{}/activate") { r ->
        val c = st.conn(r, false)
        if (!c.connected) throw Fail(409, "NOT_CONNECTED", "Verify the connection before activating trading")
        if (c.kind == "REAL" && !st.paid(st.users.first { it.id == c.userId })) throw Fail(402, "PLAN_REQUIRED", "Trading on a real account needs an active plan")
        c.activated = true; st.authorization(c)
    }
    on("GET /v1/brokers/connect/consent-terms") { r -> st.user(r); mapOf("version" to TERMS, "text" to "You let KAVIX place and close trades on the connected MT5 account within the risk limits you chose. " +
        "You can stop the autopilot at any time; open positions stay at your broker. Trading can lose money.", "notice" to "Terms version $TERMS") }
    on("GET /v1/brokers/connect/{}/preview") { r -> val c = st.conn(r, false); mapOf("preview" to mapOf("positions" to st.openPos(c.acct).map(::brokerPos))) }
    on("GET /v1/brokers/connections") { r -> val u = st.user(r); mapOf("connections" to st.conns.filter { it.userId == u.id && !it.meta }.map { if (!it.connected) st.step(it); st.connJson(it) }) }
    on("GET /v1/brokers/connections/{}/positions") { r -> val c = st.conn(r); c.readAt = now(); mapOf("positions" to st.openPos(c.acct).map(::brokerPos), "orders" to emptyList<Any>()) }
    on("GET /v1/brokers/connections/{}/symbols") { r -> val c = st.conn(r); mapOf("symbols" to if (c.connected) SYMS.map { it.code + c.broker.suffix } + EXOTICS.map { it + c.broker.suffix } else emptyList()) }

    on("GET /v1/brokers/metaapi/available") { r -> st.user(r); mapOf("available" to true) }
    on("GET /v1/brokers/metaapi/servers") { r ->
        val u = st.user(r); val q = r.query("query")?.lowercase() ?: ""
        if (q.length < 2) throw Fail(400, "QUERY_TOO_SHORT", "Type at least 2 letters")
        mapOf("servers" to st.brokers(u).flatMap { b -> b.servers.filter { q in it.name.lowercase() || q in b.name.lowercase() || b.aliases.any { a -> q in a.lowercase() } } }.map { mapOf("name" to it.name) })
    }
    on("GET /v1/brokers/metaapi/connections") { r -> val u = st.user(r); mapOf("connections" to st.conns.filter { it.userId == u.id && it.meta && !it.ended }.map { st.metaRow(it) }) }
    on("POST /v1/brokers/metaapi/connect") { r ->
        val u = st.user(r); val name = r.need("serverName")
        val srv = st.brokers(u).flatMap { it.servers }.firstOrNull { it.name.equals(name, true) } ?: throw Fail(400, "E_SRV_NOT_FOUND", "Server not found: $name")
        val type = r.str("accountType") ?: "DEMO"
        if (type != srv.kind && srv.kind != "UNKNOWN") throw Fail(400, "ACCOUNT_TYPE_MISMATCH", "${srv.name} is a ${srv.kind.lowercase()} server, not ${type.lowercase()}")
        // Only the password's length is checked here: six or more characters count as correct.
        // With fewer, the next status poll marks the connection FAILED with E_AUTH, whereas a real
        // MT5 server checks the password itself.
        val c = st.openConn(u, srv, r.need("login"), true); c.pwOk = r.str("password").orEmpty().length >= 6
        mapOf("connection" to mapOf("id" to c.id, "status" to c.status, "demoExpiresAt" to if (c.kind == "DEMO") iso(now() + 30L * 86_400_000) else null))
    }
    on("GET /v1/brokers/metaapi/{}/status") { r -> val c = st.conn(r, true); st.step(c); st.metaStatus(c) }
    on("POST /v1/brokers/metaapi/{}/disconnect") { r ->
        val c = st.conn(r, true); c.status = "DISCONNECTED"; st.agent(c.acct).status = "DISABLED"
        mapOf("notice" to "${c.broker.name} ${c.masked} disconnected (${r.str("reason") ?: "by you"}). ${st.openPos(c.acct).size} open position(s) stay at your broker.")
    }
    on("POST /v1/brokers/metaapi/{}/bind") { r ->
        val c = st.conn(r, true); if (!c.connected) throw Fail(409, "NOT_CONNECTED", "The account is not connected yet")
        c.acct = st.acct(st.user(r), r.need("tradingAccountId")); c.tradingAccountId = c.acct.id; st.metaStatus(c)
    }
    on("GET /v1/brokers/metaapi/{}/positions") { r ->
        val c = st.conn(r, true); val t0 = System.nanoTime(); val ps = st.openPos(c.acct).map(::brokerPos); c.readAt = now()
        mapOf("positions" to ps, "sync" to mapOf("state" to if (c.connected) "LIVE" else "OFFLINE", "readMs" to (System.nanoTime() - t0) / 1_000_000, "asOf" to iso(), "status" to c.status))
    }
    on("POST /v1/brokers/metaapi/{}/autopilot") { r ->
        val c = st.conn(r, true); val consent = r.body["consent"] as? Map<*, *>
        if (consent?.get("accepted") != true) throw Fail(400, "CONSENT_REQUIRED", "Accept the autopilot terms first")
        if (consent["version"] != TERMS) throw Fail(409, "CONSENT_OUTDATED", "The terms changed to version $TERMS; read and accept them again")
        if (!c.connected) throw Fail(409, "NOT_CONNECTED", "The account is not connected yet")
        st.planForRealMoney(c.acct)
        c.consent = true; val a = c.acct; val g = st.agent(a)
        g.status = "ACTIVE"; st.event(g, "ENABLED", null, "Autopilot switched on for ${c.masked} (terms $TERMS)"); st.runAutopilot(a, g)
        mapOf("notice" to "Autopilot is on for ${c.broker.name} ${c.masked}. It trades within your risk limits.")
    }

    on("GET /v1/brokers/ai/universe") { r -> mapOf("universe" to st.universe(st.conn(r))) }
    on("GET /v1/brokers/ai/quote") { r ->
        val c = st.conn(r); val bs = r.query("symbol") ?: throw Fail(400, "VALIDATION", "symbol is required")
        val s = sym(bs.removeSuffix(c.broker.suffix).take(6).let { b -> SYMS.firstOrNull { bs.startsWith(it.code) }?.code ?: b })
        mapOf("mode" to "ANALYSIS", "connectionId" to c.id, "brokerSymbol" to bs, "canonicalSymbol" to s.code, "source" to "BRIDGE", "sourceDetail" to "${c.server.name} via the KAVIX bridge",
            "freshness" to FRESH, "clockEvidence" to clock(), "quote" to mapOf("bid" to px(s, bid(s)), "ask" to px(s, ask(s)), "spread" to dec(s.spread, 1),
                "spreadPoints" to (s.spread * 10).toInt(), "last" to px(s, mid(s)), "digits" to s.digits))
    }
    on("GET /v1/brokers/ai/candles") { r ->
        val c = st.conn(r); val bs = r.query("symbol") ?: throw Fail(400, "VALIDATION", "symbol is required"); val s = sym(SYMS.firstOrNull { bs.startsWith(it.code) }?.code ?: bs)
        val tf = r.query("timeframe") ?: "M15"; val n = (r.query("limit")?.toIntOrNull() ?: 60).coerceIn(1, 120)
        mapOf("mode" to "ANALYSIS", "connectionId" to c.id, "brokerSymbol" to bs, "canonicalSymbol" to s.code, "timeframe" to tf, "source" to "BRIDGE", "sourceDetail" to c.server.name,
            "freshness" to FRESH, "clockEvidence" to clock(), "candles" to candles(s, tfMs(tf), n).map { barMap(s, it) + mapOf("tickVolume" to dec(it.volume, 0), "spreadPoints" to (s.spread * 10).toInt(), "bridgeCapturedAtUtc" to iso()) })
    }
    on("GET /v1/brokers/ai/risk") { r -> mapOf("risk" to st.aiRisk(st.conn(r))) }
    on("POST /v1/brokers/ai/scan") { r ->
        val c = st.conn(r); val tf = r.str("timeframe") ?: "15m"; val started = iso(); val plans = SYMS.map { Plan(it, tfMs(tf)) }
        val risk = st.aiRisk(c); val trade = plans.filter { it.decision != "NO_TRADE" }
        st.activity += mapOf("id" to newId("act"), "connectionId" to c.id, "occurredAt" to iso(), "stage" to "SCAN", "status" to "COMPLETED",
            "summary" to "Scanned ${plans.size} markets on $tf: ${trade.size} setup(s)", "dataSource" to "BRIDGE", "modelVersion" to "sma-9-21/atr-14")
        mapOf("mode" to "ANALYSIS", "connectionId" to c.id, "timeframe" to tf, "startedAt" to started, "completedAt" to iso(), "verdict" to if (trade.isEmpty()) "NO_OPPORTUNITY" else "OPPORTUNITIES",
            "dataSource" to "BRIDGE", "universe" to st.universe(c), "risk" to risk,
            "plans" to trade.map { p -> mapOf("brokerSymbol" to p.s.code + c.broker.suffix, "quoteSource" to "BRIDGE", "quoteTickTimeAt" to iso(), "quoteCapturedAt" to iso(), "quoteAgeSeconds" to 0, "plan" to p.json()) },
            "noTrade" to plans.filter { it.decision == "NO_TRADE" }.map { mapOf("symbol" to it.s.code, "reason" to (it.json()["reasonsNotToTrade"] as List<*>).first()) },
            "failed" to emptyList<Any>(), "concludedNoOpportunity" to trade.isEmpty())
    }
    on("GET /v1/brokers/ai/activity") { r -> val c = st.conn(r); mapOf("items" to st.activity.filter { it["connectionId"] == c.id }.reversed().map { it - "connectionId" }) }
    on("GET /v1/brokers/ai/strategies") { r -> st.user(r); mapOf("source" to "stand-in strategy book", "profiles" to PKGS.associate { k -> k.code to mapOf("code" to k.code, "version" to "1",
        "riskClass" to if (k.risk < 1) "LOW" else if (k.risk < 2) "MEDIUM" else "HIGH", "defaultMaxRiskPct" to dec(k.risk, 2), "configurableMaxRiskPct" to dec(k.risk * 2, 2),
        "frequency" to k.frequency, "requiresStrongConfirmation" to (k.minConf >= 70), "disclosure" to "${k.name}: ${k.tagline}. Trading can lose money.") }) }
}
