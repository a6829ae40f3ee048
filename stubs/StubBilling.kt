/*
 * Stand-in for the backend's plans and payments (part of StubBackend): /v1/subscriptions and
 * /v1/payments/usdt. It answers unpaid: requests stay pending, payments are never confirmed, no trial.
 */
package stubs

internal class PlanDef(val code: String, val name: String, val price: Double, val tagline: String, val audience: String, val style: String, val maxRisk: Double, val accounts: Int, val gold: Boolean, val sort: Int)

internal val PLANS = listOf(
    PlanDef("GOLD_STARTER", "Gold Starter", 19.0, "Gold only, small fixed lots", "New gold traders", "AI_SAFE", 0.5, 1, true, 1),
    PlanDef("GOLD_INTRADAY", "Gold Intraday", 39.0, "Gold intraday with swing rules", "Active gold traders", "AI_DAILY_TRADER", 1.0, 2, true, 2),
    PlanDef("PRO_MONTHLY", "KAVIX Pro", 49.0, "Every market, autopilot on real accounts", "Traders with a funded MT5 account", "AI_GUARD", 2.0, 3, false, 3),
)
private fun plan(code: String?) = PLANS.firstOrNull { it.code.equals(code?.trim(), true) } ?: throw Fail(404, "PLAN_NOT_FOUND", "There is no plan ${code ?: ""}")
private const val MIN_GOLD_BALANCE = 200.0

internal class Intent(val userId: String, val plan: PlanDef, val network: String, val chain: String, val address: String, val amount: String) {
    val id = newId("pi"); val expires = now() + 30 * 60_000; var status = "PENDING"; var tx: String? = null
    fun json() = mapOf("intent" to mapOf("id" to id, "address" to address, "amountUsdt" to amount, "planCode" to plan.code, "network" to network, "chain" to chain,
        "listPriceUsd" to m2(plan.price), "creditUsd" to m2(plan.price), "status" to status, "txHash" to tx, "expiresAt" to iso(expires)))
}

private fun planJson(p: PlanDef) = mapOf("code" to p.code, "name" to p.name, "tagline" to p.tagline, "monthlyPrice" to m2(p.price), "currency" to "USD",
    "badge" to if (p.code == "GOLD_INTRADAY") "Popular" else null, "audience" to p.audience, "suggestedRiskStyle" to p.style, "sortOrder" to p.sort, "active" to true,
    "features" to listOfNotNull(if (p.gold) "Gold (XAUUSD) only" else "All ${SYMS.size} markets", "Up to ${p.maxRisk}% risk per trade", "${p.accounts} MT5 account(s)", "Autopilot on real accounts"),
    "featureEntitlements" to mapOf("aiInsights" to "FULL", "automation" to "AUTOPILOT", "riskPackage" to p.style, "supportLevel" to if (p.code == "PRO_MONTHLY") "PRIORITY" else "STANDARD",
        "marketScanDepth" to if (p.gold) "GOLD" else "ALL", "maxTradesPerDay" to pkg(p.style).perDay, "maxRiskPerTradePct" to p.maxRisk,
        "instrumentAccess" to if (p.gold) listOf("XAUUSD") else SYMS.map { it.code }, "multiTimeframe" to true, "advancedReports" to !p.gold, "prioritySupport" to (p.code == "PRO_MONTHLY"),
        "customAIProfile" to !p.gold, "dedicatedOnboarding" to false, "automatedExecution" to true, "maxMt5Accounts" to p.accounts,
        "goldPlan" to if (!p.gold) null else mapOf("instrument" to "XAUUSD", "lotMode" to "FIXED", "fixedLotSize" to 0.01, "timeframes" to listOf("15m", "1h"),
            "riskModes" to listOf("SAFE", "BALANCED"), "riskModePct" to mapOf("SAFE" to 0.5, "BALANCED" to p.maxRisk), "dailyLossStopPct" to 3.0, "stopAfterConsecutiveLosses" to 3,
            "minAccountBalanceUsd" to MIN_GOLD_BALANCE, "suggestedAccountBalanceUsd" to MIN_GOLD_BALANCE * 5, "profitLockAtBreakeven" to true, "includesSwingRules" to (p.code == "GOLD_INTRADAY"))))

internal fun StubBackend.billingRoutes() {
    val rnd = st.rnd
    // The TRC20 address is the letter T followed by 33 random characters, drawn afresh for each
    // backend and carrying no checksum, so it fails the Base58Check test that every real TRON
    // address passes.
    val networks = listOf(Triple("TRC20", "TRON", "T" + (1..33).map { "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"[rnd.nextInt(58)] }.joinToString("")),
        Triple("ERC20", "Ethereum", "0x" + (1..40).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")))
    on("GET /v1/subscriptions/plans") { mapOf("plans" to PLANS.map(::planJson), "trialsEnabled" to true,
        "disclosure" to "Plans are billed monthly in USD. A plan is active only after its payment is confirmed. Trading can lose money.") }
    on("GET /v1/subscriptions/me") { r ->
        val u = st.user(r); val p = PLANS.firstOrNull { it.code == u.plan }
        val used = st.conns.count { it.userId == u.id && it.status != "DISCONNECTED" }
        mapOf("subscription" to (p?.let { mapOf("plan" to mapOf("code" to it.code, "name" to it.name), "planCode" to it.code, "planName" to it.name, "status" to "ACTIVE",
                "updatedAt" to u.planSince, "trialUsed" to false) } ?: JNull),
            "billing" to mapOf("available" to true, "note" to "A plan becomes active once the KAVIX team confirms its payment."), "trialsEnabled" to true,
            "access" to mapOf("entitlements" to mapOf("maxRiskPerTradePct" to st.maxRisk(u), "riskPackage" to (p?.style ?: "AI_GUARD"))),
            "accounts" to mapOf("accountsAllowed" to (p?.accounts ?: 0), "accountsUsed" to used), "requests" to u.requests.reversed())
    }
    on("POST /v1/subscriptions/request") { r ->
        val u = st.user(r); val p = plan(r.need("planCode")); val note = r.str("note")?.take(500)
        u.requests += mapOf("afterState" to mapOf("requestedPlan" to p.code), "planCode" to p.code, "note" to note, "createdAt" to iso(), "status" to "PENDING_PAYMENT")
        st.notify(u.id, "BILLING", "${p.name} requested", "Your request is recorded. The plan starts once payment of ${m2(p.price)} USD is confirmed.")
        mapOf("requested" to p.code, "status" to "RECEIVED", "note" to "${p.name} stays pending until the payment of ${m2(p.price)} USD a month is confirmed.")
    }
    on("POST /v1/subscriptions/trial") { r ->
        val u = st.user(r); val p = plan(r.need("planCode")); val balance = r.num("accountBalanceUsd") ?: 0.0
        if (!p.gold) throw Fail(400, "TRIAL_NOT_OFFERED", "Free months exist for Gold plans only")
        if (balance < MIN_GOLD_BALANCE) throw Fail(400, "ACCOUNT_BALANCE_TOO_LOW", "${p.name} needs at least ${m2(MIN_GOLD_BALANCE)} USD in the MT5 account; you entered ${m2(balance)} USD.")
        u.requests += mapOf("afterState" to mapOf("requestedPlan" to p.code), "planCode" to p.code, "note" to "Free month asked with ${m2(balance)} USD", "createdAt" to iso(), "status" to "TRIAL_REVIEW")
        throw Fail(403, "TRIAL_NOT_GRANTED", "No free month was granted: the KAVIX team reviews ${p.name} requests by hand and yours is recorded. Pay for the plan to start now.")
    }
    on("GET /v1/payments/usdt/config") { mapOf("enabled" to true, "autoVerify" to false, "intentMinutes" to 30,
        "networks" to networks.map { (n, c, a) -> mapOf("network" to n, "chain" to c, "address" to a, "feeNote" to "The $c network fee is yours; send the exact amount") },
        "notice" to "Payments are matched by amount and checked by the KAVIX team.") }
    on("POST /v1/payments/usdt/intents") { r ->
        val u = st.user(r); val p = plan(r.need("planCode")); val net = networks.firstOrNull { it.first.equals(r.str("network"), true) }
            ?: throw Fail(400, "NETWORK_NOT_OFFERED", "${r.str("network")} is not offered; use ${networks.joinToString(" or ") { it.first }}")
        val open = st.intents.filter { it.userId == u.id && it.status == "PENDING" && it.expires > now() }
        open.firstOrNull { it.plan == p && it.network == net.first }?.let { return@on it.json() }
        if (open.isNotEmpty()) throw Fail(409, "USDT_BUSY", "A payment for ${open.first().plan.name} is still open until ${iso(open.first().expires)}")
        Intent(u.id, p, net.first, net.second, net.third, dec(p.price + (1 + rnd.nextInt(999)) / 1000.0, 3)).also { st.intents += it }.json()
    }
    on("GET /v1/payments/usdt/intents/{}") { r -> intent(r).json() }
    on("POST /v1/payments/usdt/intents/{}/tx") { r ->
        val i = intent(r); val hash = r.need("txHash")
        // Any 10 to 100 characters without spaces pass this check, although a real TRON or
        // Ethereum transaction hash is 64 hex digits (Ethereum adds a 0x prefix); neither chain is
        // ever asked whether the transaction exists.
        if (hash.length !in 10..100 || hash.any { it.isWhitespace() }) throw Fail(400, "INVALID_TX_HASH", "A transaction hash has 10 to 100 characters and no spaces")
        if (st.intents.any { it !== i && it.tx.equals(hash, true) }) throw Fail(409, "TX_ALREADY_USED", "That transaction is already attached to another payment")
        if (i.status !in setOf("PENDING", "SUBMITTED")) throw Fail(409, "INTENT_${i.status}", "This payment is ${i.status.lowercase()}; start a new one")
        i.tx = hash; i.status = "SUBMITTED"
        st.notify(i.userId, "BILLING", "USDT payment received for review", "${i.amount} USDT on ${i.network} for ${i.plan.name}: the team checks the transaction before the plan starts.")
        i.json()
    }
}

private fun StubBackend.intent(r: Req): Intent {
    val u = st.user(r); val i = st.intents.firstOrNull { it.id == r.p[0] && it.userId == u.id } ?: throw Fail(404, "INTENT_NOT_FOUND", "No such payment")
    if (i.status == "PENDING" && i.expires < now()) i.status = "EXPIRED"
    return i
}
