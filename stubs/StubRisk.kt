/*
 * Stand-in for the backend's risk and autopilot (part of StubBackend): /v1/risk (trading styles, profile,
 * evaluations, decisions, the veto wall) and /v1/autopilot.
 */
package stubs

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

internal class Pkg(val code: String, val name: String, val tagline: String, val horizon: String, val frequency: String, val holding: String,
    val risk: Double, val daily: Double, val weekly: Double, val dd: Double, val maxOpen: Int, val perDay: Int, val minRR: Double, val minConf: Int) {
    fun profile(): MutableMap<String, Any?> = linkedMapOf("package" to code, "riskPerTradePct" to risk, "maxDailyLossPct" to daily, "maxWeeklyLossPct" to weekly,
        "maxDrawdownPct" to dd, "maxOpenPositions" to maxOpen, "maxPendingOrders" to maxOpen, "maxTradesPerDay" to perDay, "maxSymbolExposurePct" to risk * 2,
        "maxCurrencyExposurePct" to risk * 3, "maxAssetClassExposurePct" to risk * 4, "maxMarginUtilisationPct" to 50, "maxLeverage" to 100, "maxSpreadPips" to 3,
        "minAiConfidence" to minConf, "minRiskReward" to minRR, "maxConsecutiveLosses" to 3, "cooldownMinutes" to 60)
}

internal val PKGS = listOf(
    Pkg("AI_SAFE", "KAVIX Safe", "Small risk, few trades", "Swing", "1-3 trades a day", "Hours to days", 0.5, 1.5, 3.0, 6.0, 2, 3, 2.0, 70),
    Pkg("AI_GUARD", "KAVIX Guard", "Balanced risk with tight daily limits", "Intraday", "2-5 trades a day", "Minutes to hours", 1.0, 3.0, 6.0, 10.0, 3, 5, 1.5, 65),
    Pkg("AI_DAILY_TRADER", "KAVIX Daily Trader", "More trades inside one day", "Intraday", "4-8 trades a day", "Minutes to hours", 1.0, 3.0, 6.0, 12.0, 4, 8, 1.5, 60),
    Pkg("AI_GROWTH", "KAVIX Growth", "Higher risk for larger swings", "Swing", "2-4 trades a day", "Hours to days", 2.0, 5.0, 10.0, 20.0, 4, 6, 1.5, 70),
    Pkg("AI_CUSTOM", "KAVIX Custom", "Your own limits inside your plan's caps", "Any", "You choose", "You choose", 1.0, 3.0, 6.0, 12.0, 3, 5, 1.5, 65),
)
internal fun pkg(code: String?) = PKGS.firstOrNull { it.code.equals(code, true) } ?: throw Fail(404, "UNKNOWN_PACKAGE", "There is no trading style $code")

internal class Limits(val m: Map<String, Any?>) {
    fun num(k: String) = m[k]?.toString()?.toDoubleOrNull() ?: 0.0
    fun int(k: String) = num(k).toInt()
    val code get() = m["package"]?.toString() ?: "AI_GUARD"
}
internal fun StubState.limits(a: Acct) = Limits(profiles.getOrPut(a.id) { pkg("AI_GUARD").profile() })
internal fun StubState.maxRisk(u: User) = PLANS.firstOrNull { it.code == u.plan }?.maxRisk ?: 1.0
private fun StubState.riskCap(u: User, pct: Double) {
    if (pct <= 0 || pct > maxRisk(u)) throw Fail(403, "PLAN_RISK_LIMIT", if (pct <= 0) "Risk per trade must be above 0%" else "Your ${u.plan ?: "free"} plan allows up to ${maxRisk(u)}% risk per trade")
}

/** Autopilot runs on real money only under a paid plan: switching it on (here or for a MetaTrader login) and resuming it ask the same. */
internal fun StubState.planForRealMoney(a: Acct) {
    if (realMoney(a) && !paid(owner(a))) throw Fail(402, "PLAN_REQUIRED", "Autopilot on a real account needs an active plan")
}

private val PRESETS = listOf(Triple("SAFE", 0.5, 2.0 to 5.0), Triple("BALANCED", 1.0, 5.0 to 10.0), Triple("GROWTH", 2.0, 5.0 to 20.0))

internal fun StubState.evaluate(a: Acct, s: Sym, side: String, source: String, entry: Double, stop: Double, target: Double, target2: Double?, tf: String?,
    requested: Double?, key: String?, request: String): Decision {
    val t0 = System.nanoTime(); val lim = limits(a); val f = fig(a); val d = Decision(a.id, s, side, source, tf)
    val reasons = ArrayList<Map<String, String>>()
    fun gate(code: String, ok: Boolean, pass: String, fail: String, info: Boolean = false) { reasons += mapOf("code" to code, "outcome" to if (!ok) "FAIL" else if (info) "INFO" else "PASS", "detail" to if (ok) pass else fail) }
    val dir = if (side == "BUY") 1 else -1; val market = if (dir > 0) ask(s) else bid(s); val minRR = lim.num("minRiskReward")
    gate("LEVELS", (entry - stop) * dir > 0 && (target - entry) * dir > 0, "Stop and target are on the right sides of the entry",
        "For a $side the stop must be ${if (dir > 0) "below" else "above"} and the target ${if (dir > 0) "above" else "below"} the entry")
    val rr = if (entry != stop) abs(target - entry) / abs(entry - stop) else 0.0
    gate("RISK_REWARD", rr >= minRR - 1e-9, "Reward to risk ${dec(rr, 2)} meets the ${dec(minRR, 1)} minimum", "Reward to risk ${dec(rr, 2)} is below the ${dec(minRR, 1)} minimum of ${lim.code}")
    val drift = abs(entry - market) / market * 100
    gate("ENTRY_PRICE", drift <= 0.5, "Entry is ${dec(drift, 2)}% from the market price ${px(s, market)}", "Entry ${px(s, entry)} is ${dec(drift, 2)}% from the market price ${px(s, market)}")
    gate("FUNDS", f.equity > 0, "Equity ${m2(f.equity)} USD", "The account has no equity; fund it first")
    gate("OPEN_POSITIONS", f.open < lim.int("maxOpenPositions"), "${f.open} of ${lim.int("maxOpenPositions")} positions open", "${f.open} positions are open, the limit of ${lim.code}")
    val td = today(a).size
    gate("TRADES_TODAY", td < lim.int("maxTradesPerDay"), "$td of ${lim.int("maxTradesPerDay")} trades used today", "All ${lim.int("maxTradesPerDay")} trades of today are used")
    val lost = -realisedToday(a); val budget = f.equity * lim.num("maxDailyLossPct") / 100
    gate("DAILY_LOSS", lost < budget, "Today's loss ${m2(max(lost, 0.0))} of ${m2(budget)} USD allowed", "Today's loss ${m2(lost)} USD reached the daily limit of ${m2(budget)} USD")
    val plan = if (source == "MANUAL") null else Plan(s, tfMs(tf))
    plan?.let { gate("AI_CONFIDENCE", it.decision == side && it.confidence * 100 >= lim.num("minAiConfidence"), "The AI reads $side at ${(it.confidence * 100).toInt()}%",
        "The AI reads ${it.decision} at ${(it.confidence * 100).toInt()}%; ${lim.code} needs $side at ${lim.int("minAiConfidence")}% or more") }
    gate("MARKET_DATA", true, "Quote from the stand-in price source at ${iso()}", "", info = true)
    val riskPct = lim.num("riskPerTradePct"); val perLot = usdMove(s, 1.0, abs(entry - stop)).coerceAtLeast(1e-9)
    var lots = lotsOf(f.equity * riskPct / 100 / perLot); var reduced = false
    if (requested != null) { if (requested < lots) lots = lotsOf(requested) else if (requested > lots + 1e-9) reduced = true }
    val byMargin = lotsOf(max(f.free, 0.0) * 0.9 / marginFor(s, 1.0, a.leverage))
    if (lots > byMargin) { lots = byMargin; reduced = true }
    gate("SIZE", lots >= 0.01, "${dec(lots, 2)} lots keep the risk within $riskPct% of equity", "At $riskPct% risk and a stop ${dec(abs(entry - stop) / s.pip, 1)} pips away the size is under 0.01 lots")
    if (reduced && lots >= 0.01) gate("SIZE_REDUCED", true, "Requested ${requested?.let { dec(it, 2) } ?: "size"} lots; ${dec(lots, 2)} lots fit the risk and margin limits", "", info = true)
    d.status = if (reasons.any { it["outcome"] == "FAIL" }) "REJECTED" else if (reduced) "REDUCED_SIZE" else "APPROVED"
    d.lots = lots; d.reasons = reasons
    val risk = usdMove(s, lots, abs(entry - stop)); val fee = 2 * StubState.COMMISSION * lots; val eq = f.equity.coerceAtLeast(1e-9)
    val win = usdMove(s, lots, abs(target - entry)) - fee
    d.json = mapOf("id" to d.id, "status" to d.status, "symbol" to s.code, "side" to side, "approvedQuantity" to dec(lots, 2), "riskAmount" to m2(risk),
        "riskPct" to dec(risk / eq * 100, 2), "riskReward" to dec(rr, 2), "reasons" to reasons,
        "projection" to mapOf("riskAmount" to m2(risk), "approvedQuantity" to dec(lots, 2), "entry" to px(s, entry), "stop" to px(s, stop), "target" to px(s, target),
            "target2" to target2?.let { px(s, it) }, "netLossAtStop" to m2(risk + fee), "lossAccountImpactPct" to dec((risk + fee) / eq * 100, 2),
            "netProfitAtTarget" to m2(win), "targetAccountImpactPct" to dec(win / eq * 100, 2), "netProfitAtTarget2" to target2?.let { m2(usdMove(s, lots, abs(it - entry)) - fee) },
            "riskReward" to dec(rr, 2), "estimatedCommission" to m2(fee), "estimatedSpreadCost" to m2(usdMove(s, lots, s.spread * s.pip)),
            "disclosure" to "Figures use the current price; fills, spread and slippage can change them."))
    fun byOutcome(o: String) = reasons.filter { it["outcome"] == o }
    d.wall = mapOf("verdict" to if (d.status == "REJECTED") "VETO" else "ALLOW", "status" to d.status, "sizeReduced" to reduced, "source" to source, "symbol" to s.code, "side" to side,
        "timeframe" to tf, "audit" to mapOf("decisionId" to d.id, "idempotencyKey" to key, "requestHash" to sha256Hex(request), "engineVersion" to "stand-in-risk-1",
            "evaluatedAt" to iso(d.at), "evaluationMs" to ((System.nanoTime() - t0) / 1_000_000).toInt()),
        "decidingReason" to (byOutcome("FAIL").firstOrNull() ?: reasons.last { it["code"] != "MARKET_DATA" }),
        "gates" to mapOf("passed" to byOutcome("PASS"), "failed" to byOutcome("FAIL"), "informational" to byOutcome("INFO"), "overridden" to emptyList<Any>()),
        "aiOpinion" to plan?.let { mapOf("decision" to it.decision, "confidence" to dec(it.confidence, 2), "freshness" to "FRESH", "modelVersion" to "sma-9-21/atr-14") },
        "data" to mapOf("source" to "stand-in price source", "quotedAt" to iso(), "ageMs" to 0L, "freshness" to "FRESH", "marketOpen" to true, "spreadPips" to dec(s.spread, 1)),
        "evidence" to mapOf("equity" to m2(f.equity), "drawdownPct" to dec(max(0.0, -f.floating) / eq * 100, 2), "openPositions" to f.open, "environment" to a.env, "packageCode" to lim.code),
        "humanAuthorization" to mapOf("state" to "NONE"))
    decisions += d
    return d
}

private fun sha256Hex(text: String) = java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

internal fun StubState.agentJson(a: Acct, g: Agent) = mapOf("status" to g.status, "timeframe" to g.timeframe, "watchlist" to g.watchlist,
    "maxConcurrentPositions" to limits(a).int("maxOpenPositions"), "objectiveDailyPct" to dec(g.objectiveDailyPct, 2), "protectAfterObjective" to g.protect,
    "haltReason" to g.haltReason, "haltedBy" to g.haltedBy, "lastRunAt" to g.lastRunAt.takeIf { it > 0 }?.let { iso(it) }, "objectiveWeeklyPct" to g.objectiveWeeklyPct?.let { dec(it, 2) },
    "lastRunSummary" to mapOf("scanned" to g.scanned, "placed" to g.placed))

/** One autopilot cycle: reads each watched market, sends the setups through the risk check, fills what passes. */
internal fun StubState.runAutopilot(a: Acct, g: Agent) {
    g.lastRunAt = now(); val placed = ArrayList<String>()
    for (code in g.watchlist) {
        val s = sym(code); val plan = Plan(s, tfMs(g.timeframe))
        when {
            openPos(a).any { it.s == s } -> event(g, "SKIP", code, "Already holding $code")
            plan.decision == "NO_TRADE" -> event(g, "NO_SETUP", code, plan.json()["reasonsNotToTrade"].let { (it as List<*>).first().toString() })
            else -> {
                val d = evaluate(a, s, plan.decision, "AUTOPILOT", plan.entry, plan.stop, plan.tp1, plan.tp2, g.timeframe, null, null, "autopilot ${a.id} $code ${g.lastRunAt}")
                if (d.status == "REJECTED") event(g, "VETO", code, d.reasons.first { it["outcome"] == "FAIL" }["detail"]!!)
                else runCatching { fill(a, d, plan.stop, plan.tp1, "ap-order-${++apOrders}") }.onSuccess {
                    placed += it.id; event(g, "ORDER_PLACED", code, "${d.side} ${dec(d.lots, 2)} lots at ${px(s, it.price)}, stop ${px(s, plan.stop)}, target ${px(s, plan.tp1)}")
                }.onFailure { event(g, "ORDER_FAILED", code, it.message ?: "Order failed") }
            }
        }
    }
    g.scanned = g.watchlist.size; g.placed = placed
    event(g, "RUN", null, "Scanned ${g.watchlist.size} markets on ${g.timeframe}; placed ${placed.size} order(s)")
    val pct = realisedToday(a) / balance(a).coerceAtLeast(1e-9) * 100
    if (g.protect && pct >= g.objectiveDailyPct) { g.status = "PAUSED_OBJECTIVE"; event(g, "OBJECTIVE_REACHED", null, "Today's result ${dec(pct, 2)}% reached the ${dec(g.objectiveDailyPct, 2)}% objective; paused until tomorrow") }
}

internal fun StubBackend.riskRoutes() {
    on("GET /v1/risk/packages") { r -> st.user(r); mapOf("packages" to PKGS.map { k -> mapOf("code" to k.code, "name" to k.name, "tagline" to k.tagline, "horizon" to k.horizon,
        "frequency" to k.frequency, "holding" to k.holding, "defaults" to k.profile().filterKeys { it != "package" }) }) }
    on("PUT /v1/risk/profile") { r ->
        val a = st.acct(r); val u = st.owner(a); val m = pkg(r.need("package")).profile()
        (r.body["overrides"] as? Map<*, *>)?.forEach { (k, v) ->
            if (k !in m || k == "package") throw Fail(400, "UNKNOWN_LIMIT", "$k is not a risk limit")
            m[k.toString()] = v?.toString()?.toDoubleOrNull()?.takeIf { it >= 0 } ?: throw Fail(400, "VALIDATION", "$k must be a number of 0 or more")
        }
        st.riskCap(u, Limits(m).num("riskPerTradePct"))
        if (Limits(m).num("maxDailyLossPct") < Limits(m).num("riskPerTradePct")) throw Fail(400, "VALIDATION", "The daily loss limit must be at least the risk of one trade")
        st.profiles[a.id] = m; mapOf("profile" to m, "reason" to r.str("reason"))
    }
    on("GET /v1/risk/profile") { r ->
        val a = st.acct(r); val m = st.limits(a).m; val rec = st.trackRecord()["real"] as Map<*, *>
        val pct = Limits(m).num("riskPerTradePct"); val amount = st.fig(a).equity * pct / 100
        val preview = if (rec["trades"] == 0) null else mapOf("record" to mapOf("netAtThisRisk" to dec((rec["netR"] as Double) * amount, 2).toDouble(), "currency" to "USD", "riskPerTradePct" to pct),
            "currency" to "USD", "riskPerTradePct" to pct)
        mapOf("profile" to m, "preview" to preview)
    }
    on("POST /v1/risk/evaluations") { r ->
        val a = st.acct(r); val s = sym(r.need("symbol")); val side = r.need("side").uppercase()
        if (side != "BUY" && side != "SELL") throw Fail(400, "VALIDATION", "side must be BUY or SELL")
        fun price(k: String) = r.num(k) ?: throw Fail(400, "VALIDATION", "$k must be a price")
        val d = st.evaluate(a, s, side, r.str("source") ?: "AI_PLAN", price("entry"), price("stop"), price("target"), r.num("target2"), r.str("timeframe"),
            r.num("requestedQuantity"), r.h["Idempotency-Key"], String(r.raw))
        mapOf("decision" to d.json)
    }
    on("GET /v1/risk/decisions") { r -> val a = st.acct(r); mapOf("decisions" to st.decisions.filter { it.acct == a.id }.reversed().map { mapOf("id" to it.id, "source" to it.source, "status" to it.status, "symbol" to it.s.code) }) }
    on("GET /v1/risk/wall") { r ->
        val a = st.acct(r); val all = st.decisions.filter { it.acct == a.id }; val vetoed = all.filter { it.status == "REJECTED" }
        val fails = vetoed.mapNotNull { d -> d.reasons.firstOrNull { it["outcome"] == "FAIL" } }
        mapOf("disclosure" to "Every trade idea goes through the same risk check before an order; this wall lists the ideas it stopped.",
            "summary" to mapOf("reviewed" to all.size, "allowed" to all.count { it.status == "APPROVED" }, "allowedWithReducedSize" to all.count { it.status == "REDUCED_SIZE" },
                "vetoed" to vetoed.size, "vetoRatePct" to dec(if (all.isEmpty()) 0.0 else vetoed.size * 100.0 / all.size, 2),
                "topVetoReasons" to fails.groupBy { it["code"] }.entries.sortedByDescending { it.value.size }.take(5).map { (c, l) ->
                    mapOf("code" to c, "detail" to l.first()["detail"], "count" to l.size, "sharePct" to dec(l.size * 100.0 / fails.size, 2)) },
                "overrides" to mapOf("applied" to 0, "refused" to 0), "dataFreshness" to mapOf("FRESH" to all.size, "AGING" to 0, "STALE" to 0, "UNAVAILABLE" to 0),
                "window" to mapOf("from" to all.firstOrNull()?.let { iso(it.at) }, "to" to all.lastOrNull()?.let { iso(it.at) })),
            "entries" to all.reversed().take(r.query("limit")?.toIntOrNull() ?: 50).map { it.wall })
    }
    on("GET /v1/risk/packs") { r ->
        val a = st.acct(r); val s = sym(r.query("symbol")); val stopPips = r.query("stopPips")?.toIntOrNull()?.takeIf { it > 0 } ?: throw Fail(400, "VALIDATION", "stopPips must be a whole number above 0")
        val eq = st.fig(a).equity; val pipUsd = usdMove(s, 1.0, s.pip); val sel = st.limits(a).code
        val packs = PKGS.map { k ->
            val risk = eq * k.risk / 100; val raw = lotsOf(risk / (stopPips * pipUsd)); val lots = max(raw, 0.01)
            val loss = usdMove(s, lots, stopPips * s.pip); val gain = loss * k.minRR; val month = k.perDay * 21 / 2
            mapOf("code" to k.code, "name" to k.name, "tagline" to k.tagline, "horizon" to k.horizon, "frequency" to k.frequency, "holding" to k.holding,
                "riskPerTradePct" to dec(k.risk, 2), "maxDailyLossPct" to dec(k.daily, 2), "maxTradesPerDay" to k.perDay, "maxOpenPositions" to k.maxOpen,
                "minAiConfidence" to "${k.minConf}", "minRiskReward" to dec(k.minRR, 2), "riskPerTrade" to m2(risk), "maxDailyLoss" to m2(eq * k.daily / 100),
                "maxWeeklyLoss" to m2(eq * k.weekly / 100), "lots" to dec(lots, 2), "marginRequired" to m2(marginFor(s, lots, a.leverage)), "lossIfStopHit" to m2(loss),
                "gainIfTargetHit" to m2(gain), "belowMinimumLot" to (raw < 0.01), "goalDailyPct" to dec(k.risk * k.minRR, 2),
                "notes" to listOfNotNull(if (raw < 0.01) "At ${m2(eq)} USD and a $stopPips-pip stop, ${k.risk}% is under 0.01 lots; 0.01 lots risks ${m2(loss)} USD." else null),
                "outlook" to mapOf("tradesPerMonth" to month, "tradesAssumption" to "Half of the ${k.perDay} trades a day allowed, over 21 trading days",
                    "breakEvenWinRatePct" to dec(100 / (1 + k.minRR), 1), "disclaimer" to "Arithmetic on these limits, not a forecast.",
                    "scenarios" to listOf(35, 45, 55, 65).map { w ->
                        val uncappedNet = month * (w / 100.0 * gain - (1 - w / 100.0) * loss); val floor = -eq * k.dd / 100; val net = max(uncappedNet, floor)
                        mapOf("winRatePct" to w, "net" to m2(net), "netPct" to dec(if (eq > 0) net / eq * 100 else 0.0, 2), "outcome" to if (net > 0.005) "GAIN" else if (net < -0.005) "LOSS" else "FLAT", "cappedByDrawdown" to (uncappedNet < floor))
                    }))
        }
        val objective = r.query("objectivePct")?.toDoubleOrNull()?.let { pct ->
            val k = pkg(sel); val risk = eq * k.risk / 100; val amount = eq * pct / 100; val perWin = risk * k.minRR
            mapOf("objectivePct" to dec(pct, 2), "objectiveAmount" to m2(amount), "riskPerTrade" to m2(risk), "rewardPerWin" to m2(perWin),
                "netRRequired" to dec(if (risk > 0) amount / risk else 0.0, 2), "winsRequiredAtBreakEvenLosses" to (if (perWin > 0) ceil(amount / perWin).toInt() else 0),
                "worstCaseAtDailyLimit" to m2(-eq * k.daily / 100), "label" to "Trader-selected objective — not guaranteed.")
        }
        mapOf("symbol" to s.code, "price" to px(s, mid(s)), "stopPips" to stopPips, "equity" to m2(eq), "currency" to "USD", "selected" to sel,
            "disclosure" to "Sizes use ${s.code} at ${px(s, mid(s))} and a $stopPips-pip stop.", "objective" to objective, "packs" to packs)
    }
    on("GET /v1/autopilot") { r ->
        val a = st.acct(r); val g = st.agent(a)
        if (g.status == "ACTIVE" && now() - g.lastRunAt >= tfMs(g.timeframe)) st.runAutopilot(a, g)
        val f = st.fig(a); val lim = st.limits(a); val realised = st.realisedToday(a)
        mapOf("agent" to st.agentJson(a, g), "account" to mapOf("freeSlots" to max(0, lim.int("maxOpenPositions") - f.open), "openPositions" to f.open,
            "source" to if (a.env == "PRACTICE") "PRACTICE_LEDGER" else "MT5_${a.env}", "equity" to m2(f.equity)),
            "package" to mapOf("code" to lim.code, "minAiConfidence" to "${lim.int("minAiConfidence")}"),
            "objectiveLabel" to "Daily objective ${dec(g.objectiveDailyPct, 2)}% of balance",
            "objective" to mapOf("daily" to mapOf("targetPct" to dec(g.objectiveDailyPct, 2), "realisedPct" to dec(realised / f.balance.coerceAtLeast(1e-9) * 100, 2), "realisedPnl" to m2(realised))))
    }
    on("POST /v1/autopilot/enable") { r ->
        val a = st.acct(r); val g = st.agent(a); val on = r.body["enabled"] == true || r.str("enabled") == "true"
        if (on) st.planForRealMoney(a)
        g.status = if (on) "ACTIVE" else "DISABLED"; g.haltReason = null; g.haltedBy = null
        st.event(g, if (on) "ENABLED" else "DISABLED", null, if (on) "Autopilot switched on for ${a.number}" else "Autopilot switched off for ${a.number}")
        if (on) st.runAutopilot(a, g)
        mapOf("agent" to st.agentJson(a, g))
    }
    on("POST /v1/autopilot/halt") { r ->
        val a = st.acct(r); val g = st.agent(a); g.status = "HALTED"; g.haltReason = r.str("reason") ?: "Stopped by the trader"; g.haltedBy = "TRADER"
        st.event(g, "HALTED", null, g.haltReason!!); st.notify(a.userId, "AUTOPILOT", "Autopilot stopped", "${g.haltReason}. Open positions keep their stops and targets.")
        mapOf("agent" to st.agentJson(a, g))
    }
    on("POST /v1/autopilot/resume") { r ->
        val a = st.acct(r); val g = st.agent(a)
        if (g.status !in setOf("HALTED", "PAUSED_OBJECTIVE")) throw Fail(409, "NOT_HALTED", "Autopilot is ${g.status.lowercase()}, not stopped")
        st.planForRealMoney(a)
        g.status = "ACTIVE"; g.haltReason = null; g.haltedBy = null; st.event(g, "RESUMED", null, "Autopilot resumed by the trader")
        mapOf("agent" to st.agentJson(a, g))
    }
    on("POST /v1/autopilot/run") { r ->
        val a = st.acct(r); val g = st.agent(a)
        if (g.status != "ACTIVE") throw Fail(409, "AUTOPILOT_NOT_ACTIVE", "Autopilot is ${g.status.lowercase()}; switch it on first")
        st.runAutopilot(a, g); mapOf("agent" to st.agentJson(a, g))
    }
    on("GET /v1/autopilot/events") { r -> val a = st.acct(r); mapOf("events" to st.agent(a).events.take(r.query("limit")?.toIntOrNull() ?: 40)) }
    on("GET /v1/autopilot/risk-reward/preview") { r ->
        val a = st.acct(r); val u = st.owner(a); val bal = st.fig(a).equity; val rec = st.trackRecord()["real"] as Map<*, *>
        val rows = PRESETS +
            listOfNotNull(r.query("riskPerTradePct")?.toDoubleOrNull()?.let { Triple("CUSTOM", it, (r.query("maxWeeklyLossPct")?.toDoubleOrNull() ?: 5.0) to (r.query("objectiveWeeklyPct")?.toDoubleOrNull() ?: 10.0)) })
        val netR = (rec["netR"] as? Double) ?: 0.0
        mapOf("balance" to dec(bal, 2).toDouble(), "currency" to "USD", "oneR" to dec(bal / 100, 2).toDouble(),
            "presets" to rows.map { (k, pct, w) -> mapOf("key" to k, "riskPerTradePct" to pct, "maxWeeklyLossPct" to w.first, "objectiveWeeklyPct" to w.second,
                "riskAmount" to dec(bal * pct / 100, 2).toDouble(), "weeklyLossAmount" to dec(bal * w.first / 100, 2).toDouble(), "dayStopPct" to 3.0,
                "dayStopAmount" to dec(bal * 0.03, 2).toDouble(), "weeklyGoalAmount" to dec(bal * w.second / 100, 2).toDouble(),
                "netAtThisRisk" to dec(netR * bal * pct / 100, 2).toDouble(), "allowed" to (pct <= st.maxRisk(u))) },
            "selected" to (st.rewards[a.id] ?: mapOf("key" to "BALANCED", "saved" to false)),
            "record" to mapOf("published" to ((rec["trades"] as Int) >= 10), "winRatePct" to rec["winRatePct"], "trades" to rec["trades"], "won" to rec["wins"], "lost" to rec["losses"],
                "netR" to netR, "netAtThisRisk" to dec(netR * bal / 100, 2).toDouble(), "avgWinR" to rec["avgWinR"], "avgLossR" to rec["avgLossR"], "windowDays" to 30,
                "label" to "KAVIX autopilot, last 30 days", "method" to "Net result over the risk at the stop (R), all closed autopilot trades"))
    }
    on("PUT /v1/autopilot/risk-reward") { r ->
        val a = st.acct(r); val u = st.owner(a); val custom = r.body["custom"] as? Map<*, *>
        val key = if (custom != null) "CUSTOM" else r.need("preset").uppercase()
        val (pct, w) = if (custom != null) (custom["riskPerTradePct"]?.toString()?.toDoubleOrNull() ?: 0.0) to
            ((custom["maxWeeklyLossPct"]?.toString()?.toDoubleOrNull() ?: 5.0) to (custom["objectiveWeeklyPct"]?.toString()?.toDoubleOrNull() ?: 10.0))
            else PRESETS.firstOrNull { it.first == key }?.let { it.second to it.third } ?: throw Fail(400, "UNKNOWN_PRESET", "There is no preset $key")
        st.riskCap(u, pct)
        val protect = r.body["protectAfterObjective"] != false
        st.rewards[a.id] = mapOf("key" to key, "riskPerTradePct" to pct, "maxWeeklyLossPct" to w.first, "objectiveWeeklyPct" to w.second, "protectAfterObjective" to protect, "saved" to true)
        st.limits(a); st.profiles[a.id]!!.apply { put("riskPerTradePct", pct); put("maxWeeklyLossPct", w.first); put("maxDailyLossPct", max(3.0, pct)) }
        st.agent(a).apply { this.protect = protect; objectiveWeeklyPct = w.second; objectiveDailyPct = w.second / 5 }
        mapOf("selected" to st.rewards[a.id])
    }
}
