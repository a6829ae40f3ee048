/*
 * Stand-in for the backend's trading (part of StubBackend): /v1/accounts, /v1/execution (orders, positions),
 * deposits, /v1/transactions, /v1/performance and the track record.
 */
package stubs

import kotlin.math.abs

internal fun StubState.posJson(p: Pos): Map<String, Any?> {
    val s = p.s; val priced = p.open > 1e-9
    return mapOf("id" to p.id, "symbol" to s.code, "side" to p.side, "status" to p.status, "openQuantity" to dec(p.open, 2), "openedQuantity" to dec(p.lots, 2),
        "averageEntryPrice" to px(s, p.entry), "stopLoss" to p.sl?.let { px(s, it) }, "takeProfit" to p.tp?.let { px(s, it) },
        "marginReserved" to m2(if (priced) marginFor(s, p.open, accts.first { it.id == p.acct }.leverage) else 0.0),
        "marketPrice" to if (priced) px(s, p.exit()) else null, "floatingPnl" to if (priced) m2(p.floating()) else null, "floatingPnlStatus" to if (priced) "PRICED" else null,
        "contractSize" to dec(s.contract, 0), "baseCurrency" to if (s.type == "FOREX") s.code.take(3) else s.code.removeSuffix("USD"), "quoteCurrency" to s.quote,
        "realizedNetPnl" to m2(p.net), "commissionPaid" to m2(p.commission), "swapPaid" to "0.00", "openedAt" to p.openedAt,
        "averageClosePrice" to if (p.closedLots > 0) px(s, p.closeValue / p.closedLots) else null, "closedAt" to p.closedAt, "closeReason" to p.closeReason)
}

internal fun StubState.accountJson(a: Acct): Map<String, Any?> {
    val f = fig(a)
    return mapOf("currency" to a.currency, "balance" to m2(f.balance), "availableBalance" to m2(f.free), "equity" to m2(f.equity), "usedMargin" to m2(f.used),
        "freeMargin" to m2(f.free), "marginLevel" to f.level?.let { m2(it) }, "floatingPnl" to m2(f.floating), "openPositions" to f.open, "pricingHealthy" to true,
        "positions" to openPos(a).map { posJson(it) })
}

/** Fills an approved risk decision at market; shared by the app's orders and the autopilot. */
internal fun StubState.fill(a: Acct, d: Decision, sl: Double?, tp: Double?, key: String?): Order {
    if (d.acct != a.id) throw Fail(404, "DECISION_NOT_FOUND", "That risk decision belongs to another account")
    if (d.status !in setOf("APPROVED", "REDUCED_SIZE")) throw Fail(409, "DECISION_NOT_APPROVED", "The risk check refused this trade (${d.status})")
    if (d.used) throw Fail(409, "DECISION_USED", "This risk decision was already used for an order")
    if (now() - d.at > 10 * 60_000) throw Fail(409, "DECISION_EXPIRED", "The risk check is older than 10 minutes; check the risk again")
    val s = d.s; val price = if (d.side == "BUY") ask(s) else bid(s)
    val f = fig(a); val need = marginFor(s, d.lots, a.leverage)
    if (need > f.free) throw Fail(400, "INSUFFICIENT_MARGIN", "This trade needs ${m2(need)} USD margin and ${m2(f.free)} USD is free")
    val p = Pos(a.id, s, d.side, d.lots, price, sl, tp, d.id); positions += p
    val c = StubState.COMMISSION * d.lots; p.commission += c; d.used = true
    post(a, "COMMISSION", -c, "Commission on ${s.code} ${d.side} ${dec(d.lots, 2)} lots", p.id)
    val o = Order(a.id, s, d.side, d.lots, price, p.id, d.id, key, c); orders += o
    notify(a.userId, "TRADE", "${s.code} ${d.side} filled", "${dec(d.lots, 2)} lots at ${px(s, price)}" + (sl?.let { ", stop ${px(s, it)}" } ?: "") + (tp?.let { ", target ${px(s, it)}" } ?: "") + ".", "kavix://positions/${p.id}")
    return o
}

internal fun StubState.orderJson(o: Order) = positions.first { it.id == o.positionId }.let { p -> mapOf("id" to o.id, "status" to "FILLED", "symbol" to o.s.code, "side" to o.side, "orderType" to "MARKET", "positionId" to o.positionId,
    "riskDecisionId" to o.decisionId, "idempotencyKey" to (o.key ?: JNull), "requestedQuantity" to dec(o.lots, 2), "filledQuantity" to dec(o.lots, 2),
    "averageFillPrice" to px(o.s, o.price), "stopLoss" to p.sl?.let { px(o.s, it) }, "takeProfit" to p.tp?.let { px(o.s, it) }, "createdAt" to o.createdAt) }

private fun Req.level(k: String, s: Sym): Double? = str(k)?.let { it.toDoubleOrNull() ?: throw Fail(400, "VALIDATION", "$k must be a price") }?.let { round(it, s) }

private fun checkLevels(side: String, s: Sym, sl: Double?, tp: Double?) {
    val dir = if (side == "BUY") 1 else -1; val x = if (side == "BUY") bid(s) else ask(s)
    if (sl != null && (x - sl) * dir <= 0) throw Fail(400, "INVALID_STOP", "A $side stop must be ${if (dir > 0) "below" else "above"} the price ${px(s, x)}")
    if (tp != null && (tp - x) * dir <= 0) throw Fail(400, "INVALID_TARGET", "A $side target must be ${if (dir > 0) "above" else "below"} the price ${px(s, x)}")
}

private fun StubState.position(r: Req): Pos {
    val u = user(r)
    val p = positions.firstOrNull { it.id == r.p[0] && accts.any { a -> a.id == it.acct && a.userId == u.id } } ?: throw Fail(404, "POSITION_NOT_FOUND", "No such position")
    settle(accts.first { it.id == p.acct })
    if (p.open <= 1e-9) throw Fail(409, "POSITION_CLOSED", "This position is already closed (${p.closeReason})")
    return p
}

internal fun StubState.today(a: Acct) = positions.filter { it.acct == a.id && day(it.openedMs) == day() }

internal fun StubState.realisedToday(a: Acct) = txns.filter { it.acct == a.id && it.createdAt.take(10) == day() && it.trading }.sumOf { it.amount }

internal fun StubBackend.tradingRoutes() {
    on("GET /v1/accounts") { r -> val u = st.user(r); mapOf("accounts" to st.accts.filter { it.userId == u.id }.map { it.json() }) }
    on("GET /v1/execution/account") { r -> st.accountJson(st.acct(r)) }
    on("GET /v1/execution/positions") { r -> val a = st.acct(r); st.settle(a); mapOf("positions" to st.positions.filter { it.acct == a.id }.sortedByDescending { it.openedMs }.map { st.posJson(it) }) }
    on("GET /v1/execution/orders") { r -> val a = st.acct(r); mapOf("orders" to st.orders.filter { it.acct == a.id }.reversed().map { st.orderJson(it) }) }
    on("POST /v1/execution/orders") { r ->
        val a = st.acct(r)
        if (r.str("orderType") ?: "MARKET" != "MARKET") throw Fail(400, "ORDER_TYPE", "Only MARKET orders are taken")
        val d = st.decisions.firstOrNull { it.id == r.str("riskDecisionId") } ?: throw Fail(404, "DECISION_NOT_FOUND", "Check the risk of this trade first")
        if (r.str("symbol")?.uppercase() != d.s.code || r.str("side")?.uppercase() != d.side) throw Fail(400, "DECISION_MISMATCH", "The order differs from the checked trade (${d.s.code} ${d.side})")
        val sl = r.level("stopLoss", d.s); val tp = r.level("takeProfit", d.s); checkLevels(d.side, d.s, sl, tp)
        val o = st.fill(a, d, sl, tp, r.h["Idempotency-Key"])
        mapOf("order" to st.orderJson(o), "fills" to listOf(mapOf("price" to px(o.s, o.price), "quantity" to dec(o.lots, 2), "commission" to m2(o.commission))))
    }
    on("POST /v1/execution/positions/{}/close") { r -> val p = st.position(r); st.close(p, p.open, r.str("reason") ?: "Closed by the trader"); mapOf("position" to st.posJson(p)) }
    on("POST /v1/execution/positions/{}/partial-close") { r ->
        val p = st.position(r); val q = lotsOf(r.num("quantityLots") ?: throw Fail(400, "VALIDATION", "quantityLots must be a number"))
        if (q < 0.01) throw Fail(400, "QUANTITY_TOO_SMALL", "Close at least 0.01 lots")
        if (q > p.open + 1e-9) throw Fail(400, "QUANTITY_TOO_LARGE", "Only ${dec(p.open, 2)} lots are open")
        st.close(p, q, r.str("reason") ?: "Partly closed by the trader"); mapOf("position" to st.posJson(p))
    }
    on("PATCH /v1/execution/positions/{}/protection") { r ->
        val p = st.position(r)
        val sl = if ("stopLoss" in r.body) r.level("stopLoss", p.s) else p.sl; val tp = if ("takeProfit" in r.body) r.level("takeProfit", p.s) else p.tp
        checkLevels(p.side, p.s, sl, tp); p.sl = sl; p.tp = tp; mapOf("position" to st.posJson(p))
    }
    on("POST /v1/execution/process") { r -> val a = st.acct(r); val before = st.openPos(a).size; st.settle(a); mapOf("closed" to before - st.openPos(a).size) }
    on("POST /v1/deposits") { r ->
        val a = st.acct(r); val amount = r.num("amount") ?: throw Fail(400, "VALIDATION", "amount must be a number")
        if (!a.practice) throw Fail(400, "SANDBOX_ONLY", "Sandbox funds go to practice accounts only; fund a real account at your broker")
        if (amount <= 0 || amount > 1_000_000) throw Fail(400, "INVALID_AMOUNT", "Choose an amount between 1 and 1,000,000")
        if (r.str("currency")?.uppercase()?.let { it != a.currency } == true) throw Fail(400, "CURRENCY_MISMATCH", "This account is in ${a.currency}")
        val ref = "DEP-" + st.digits(8); st.post(a, "DEPOSIT", amount, "Practice funds (${r.str("paymentMethod") ?: "SANDBOX"})", ref)
        mapOf("deposit" to mapOf("reference" to ref, "amount" to m2(amount), "status" to "POSTED"), "balance" to m2(st.balance(a)))
    }
    on("GET /v1/trader/status") { r ->
        val a = st.acct(r); val f = st.fig(a); val lim = st.limits(a)
        val atStops = st.openPos(a).sumOf { p -> p.sl?.let { usdMove(p.s, p.open, abs(p.entry - it)) } ?: 0.0 }
        mapOf("status" to mapOf("today" to mapOf("tradesUsed" to st.today(a).size, "tradesAllowed" to lim.int("maxTradesPerDay"), "realisedPnl" to m2(st.realisedToday(a)),
            "riskBudget" to m2(f.equity * lim.num("maxDailyLossPct") / 100), "riskUsed" to m2(atStops - st.realisedToday(a).coerceAtMost(0.0))),
            "positions" to mapOf("open" to f.open, "maxOpen" to lim.int("maxOpenPositions"))))
    }
    on("GET /v1/transactions") { r ->
        val u = st.user(r); val ids = st.accts.filter { it.userId == u.id }.associateBy { it.id }
        mapOf("transactions" to st.txns.filter { it.acct in ids }.reversed().map { t ->
            val side = if (t.amount >= 0) "CREDIT" else "DEBIT"; val other = if (t.amount >= 0) "DEBIT" else "CREDIT"
            mapOf("id" to t.id, "type" to t.type, "status" to "POSTED", "currencyCode" to "USD", "reason" to t.reason, "reference" to t.reference, "createdAt" to t.createdAt,
                "tradingAccountId" to t.acct, "journals" to listOf(mapOf("entries" to listOf(mapOf("account" to mapOf("purpose" to "CLIENT_WALLET"), "amount" to m2(abs(t.amount)), "side" to side),
                    mapOf("account" to mapOf("purpose" to if (t.trading) "TRADING_SETTLEMENT" else "FUNDING"), "amount" to m2(abs(t.amount)), "side" to other)))))
        })
    }
    on("GET /v1/performance") { r ->
        val u = st.user(r)
        val accts = r.query("tradingAccountId")?.let { listOf(st.acct(u, it)) } ?: st.accts.filter { it.userId == u.id }
        st.performance(accts, r.query("days")?.toIntOrNull())
    }
    for (p in listOf("/v1/track-record", "/v1/stats/track-record")) on("GET $p") { r -> st.user(r); st.trackRecord() }
}

internal fun StubState.performance(accts: List<Acct>, days: Int?): Map<String, Any?> {
    val from = days?.let { now() - it * 86_400_000L } ?: 0L
    val ids = accts.map { it.id }.toSet()
    val closed = positions.filter { it.acct in ids && it.open <= 1e-9 && it.closedMs >= from }.sortedBy { it.closedMs }
    val wins = closed.filter { it.net > 0 }; val losses = closed.filter { it.net <= 0 }
    val net = closed.sumOf { it.net }
    var run = 0.0; var peak = 0.0; var dd = 0.0
    val curve = closed.map { run += it.net; peak = maxOf(peak, run); dd = maxOf(dd, peak - run); mapOf("cumulativeNetPnl" to dec(run, 2).toDouble(), "at" to it.closedAt) }
    val start = accts.sumOf { balance(it) } - txns.filter { it.acct in ids && it.createdAt >= iso(from) && it.trading }.sumOf { it.amount }
    fun group(key: (Pos) -> String) = closed.groupBy(key).map { (k, l) -> mapOf("key" to k, "trades" to l.size, "wins" to l.count { it.net > 0 }, "netPnl" to m2(l.sumOf { it.net })) }
    val lossSum = losses.sumOf { it.net }
    return mapOf(
        "summary" to mapOf("closedTrades" to closed.size, "openPositions" to accts.sumOf { openPos(it).size }, "wins" to wins.size, "losses" to losses.size,
            "winRate" to if (closed.isEmpty()) JNull else wins.size * 100.0 / closed.size, "netPnl" to m2(net), "grossPnl" to m2(closed.sumOf { it.gross }),
            "commission" to m2(closed.sumOf { it.commission }), "swap" to "0.00", "averageWin" to m2(if (wins.isEmpty()) 0.0 else wins.sumOf { it.net } / wins.size),
            "averageLoss" to m2(if (losses.isEmpty()) 0.0 else lossSum / losses.size), "profitFactor" to if (lossSum < 0) dec(wins.sumOf { it.net } / -lossSum, 2).toDouble() else JNull,
            "expectancy" to m2(if (closed.isEmpty()) 0.0 else net / closed.size), "bestTrade" to m2(closed.maxOfOrNull { it.net } ?: 0.0),
            "worstTrade" to m2(closed.minOfOrNull { it.net } ?: 0.0), "maxDrawdown" to m2(dd),
            "averageHoldingMinutes" to if (closed.isEmpty()) JNull else closed.map { (it.closedMs - it.openedMs) / 60_000 }.average().toInt(), "startingBalance" to m2(start)),
        "reliability" to if (closed.size >= 30) mapOf("status" to "RELIABLE", "detail" to "${closed.size} closed trades", "minimumTrades" to 30)
            else mapOf("status" to "INSUFFICIENT_SAMPLE", "detail" to "${closed.size} of 30 closed trades so far", "minimumTrades" to 30),
        "equityCurve" to curve, "bySymbol" to group { it.s.code }, "bySide" to group { it.side }, "byAssetClass" to group { it.s.type },
        "recent" to closed.takeLast(10).reversed().map { mapOf("symbol" to it.s.code, "side" to it.side, "openedQuantity" to dec(it.lots, 2), "averageEntryPrice" to px(it.s, it.entry),
            "averageClosePrice" to px(it.s, it.closeValue / it.closedLots), "realizedNetPnl" to m2(it.net), "closedAt" to it.closedAt) },
        "daily" to closed.groupBy { it.closedAt!!.take(10) }.map { (d, l) -> mapOf("date" to d, "netPnl" to dec(l.sumOf { it.net }, 2).toDouble()) },
    )
}

/** The platform's published autopilot record: every account's closed autopilot trades in R (net over the risk at the stop). */
internal fun StubState.trackRecord(): Map<String, Any?> {
    val from = now() - 30 * 86_400_000L
    val rs = positions.filter { p -> p.open <= 1e-9 && p.closedMs >= from && p.sl != null && decisions.any { it.id == p.decisionId && it.source == "AUTOPILOT" } }
        .map { p -> p to p.net / usdMove(p.s, p.lots, abs(p.entry - p.sl!!)).coerceAtLeast(0.01) }
    fun bucket(l: List<Pair<Pos, Double>>): Map<String, Any?> {
        val w = l.filter { it.second > 0 }; val lo = l.filter { it.second <= 0 }
        return mapOf("trades" to l.size, "wins" to w.size, "losses" to lo.size, "winRatePct" to if (l.isEmpty()) null else dec(w.size * 100.0 / l.size, 1).toDouble(),
            "netR" to dec(l.sumOf { it.second }, 2).toDouble(), "avgWinR" to if (w.isEmpty()) null else dec(w.map { it.second }.average(), 2).toDouble(),
            "avgLossR" to if (lo.isEmpty()) null else dec(lo.map { it.second }.average(), 2).toDouble())
    }
    return mapOf("windowDays" to 30, "minimumTrades" to 10, "extended" to false, "targetSample" to 30,
        "disclaimer" to "Closed autopilot trades of the last 30 days in R (net result over the amount at risk at the stop). Past results do not promise future ones.",
        "real" to bucket(rs), "realByPlanFamily" to mapOf("GOLD" to bucket(rs.filter { it.first.s.code == "XAUUSD" }), "KAVIX" to bucket(rs.filter { it.first.s.code != "XAUUSD" })))
}
