/*
 * The stand-in backend's in-memory state (part of StubBackend): users, sessions, e-mailed codes, accounts,
 * ledger, positions, orders, decisions and notifications, shared by the other stubs/ files.
 */
package stubs

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

internal class User(val id: String, var email: String, var pw: String?) {
    val createdAt = iso()
    var fullName: String? = null; var mobile: String? = null; var country: String? = null; var verifiedAt: String? = null
    var plan: String? = null; var planSince: String? = null
    val requests = ArrayList<Map<String, Any?>>()
    var usageDay = ""; var chatUsed = 0; var voiceUsed = 0; var unlockUntil = 0L
    val kyc = Kyc()
    fun json() = mapOf("id" to id, "email" to email, "status" to "ACTIVE", "emailVerified" to (verifiedAt != null), "emailVerifiedAt" to verifiedAt,
        "fullName" to fullName, "mobile" to mobile, "country" to country, "createdAt" to createdAt)
    fun usage(): User = apply { if (usageDay != day()) { usageDay = day(); chatUsed = 0; voiceUsed = 0 } }
}

internal class Mail(val code: String, val purpose: String, val expires: Long) { var tries = 0 }

internal class Session(val id: String, val userId: String, var refresh: String, val ip: String, val ua: String) {
    val createdAt = iso(); var lastUsedAt = createdAt; val expiresAt = iso(now() + 30L * 86_400_000); var revokedAt: String? = null
}

internal class Acct(val id: String, val userId: String, val number: String, val env: String, val leverage: Int = 100) {
    val createdAt = iso(); val currency = "USD"
    val practice get() = env == "PRACTICE" || env == "DEMO"
    fun json() = mapOf("id" to id, "accountNumber" to number, "environment" to env, "currencyCode" to currency, "leverage" to leverage, "accountStatus" to "ACTIVE", "createdAt" to createdAt)
}

internal class Txn(val acct: String, val type: String, val amount: Double, val reason: String, val reference: String) {
    val id = newId("txn"); val createdAt = iso(); val trading get() = type == "TRADE_SETTLEMENT" || type == "COMMISSION"
}

internal class Pos(val acct: String, val s: Sym, val side: String, val lots: Double, val entry: Double, var sl: Double?, var tp: Double?, val decisionId: String?) {
    val id = newId("pos"); val openedAt = iso(); val openedMs = now()
    var open = lots; var closedAt: String? = null; var closedMs = 0L; var closeReason: String? = null
    var gross = 0.0; var commission = 0.0; var closedLots = 0.0; var closeValue = 0.0
    val status get() = if (open <= 1e-9) "CLOSED" else if (closedLots > 0) "PARTIALLY_CLOSED" else "OPEN"
    val dir get() = if (side == "BUY") 1 else -1
    fun exit() = if (side == "BUY") bid(s) else ask(s)
    fun floating() = usdMove(s, open, (exit() - entry) * dir)
    val net get() = gross - commission
}

internal class Order(val acct: String, val s: Sym, val side: String, val lots: Double, val price: Double, val positionId: String, val decisionId: String, val key: String?, val commission: Double) {
    val id = newId("ord"); val createdAt = iso()
}

internal class Decision(val acct: String, val s: Sym, val side: String, val source: String, val timeframe: String?) {
    val id = newId("rd"); val at = now(); var status = "REJECTED"; var lots = 0.0; var used = false
    var reasons: List<Map<String, String>> = emptyList(); var json: Map<String, Any?> = emptyMap(); var wall: Map<String, Any?> = emptyMap()
}

internal class Agent(val acct: String) {
    var status = "DISABLED"; var timeframe = "15m"; var watchlist = listOf("EURUSD", "GBPUSD", "USDJPY", "XAUUSD")
    var haltReason: String? = null; var haltedBy: String? = null; var lastRunAt = 0L; var scanned = 0; var placed = listOf<String>()
    var protect = true; var objectiveDailyPct = 1.0; var objectiveWeeklyPct: Double? = null
    val events = ArrayList<Map<String, Any?>>()
}

internal class Note(val userId: String, val category: String, val title: String, val body: String, val link: String?) { val id = newId("ntf"); val createdAt = iso(); var readAt: String? = null }

internal class Kyc {
    val fields = LinkedHashMap<String, String>(); val docs = ArrayList<Map<String, Any?>>()
    var status = "DRAFT"; val reference = "KYC-" + newId("k").takeLast(8).uppercase(); var submittedAt: String? = null; var decidedAt: String? = null; var note: String? = null
}

internal fun words(code: String) = if (code.uppercase() == code) code.lowercase().replace('_', ' ') else code

internal val UNAUTHORIZED get() = Fail(401, "UNAUTHORIZED", "Your session has ended. Please sign in again.")

internal class StubState {
    val rnd = SecureRandom()
    val users = ArrayList<User>(); val sessions = ArrayList<Session>(); val mail = HashMap<String, Mail>(); val outbox = HashMap<String, MutableList<String>>()
    val accts = ArrayList<Acct>(); val txns = ArrayList<Txn>(); val positions = ArrayList<Pos>(); val orders = ArrayList<Order>(); val decisions = ArrayList<Decision>()
    val profiles = HashMap<String, MutableMap<String, Any?>>(); val rewards = HashMap<String, Map<String, Any?>>(); val agents = HashMap<String, Agent>()
    val notes = ArrayList<Note>(); val tickets = ArrayList<Ticket>(); val conns = ArrayList<Conn>(); val bridgeAgents = ArrayList<Map<String, String>>()
    val adopted = ArrayList<Brk>(); val intents = ArrayList<Intent>(); val activity = ArrayList<Map<String, Any?>>()
    var tokenCount = 0L; var tokenFloor = 0L; var apOrders = 0
    private val secret = ByteArray(32).also { rnd.nextBytes(it) }

    fun byEmail(email: String?) = users.firstOrNull { it.email.equals(email?.trim(), true) }
    fun digits(n: Int) = (1..n).joinToString("") { rnd.nextInt(10).toString() }
    fun hash(pw: String) = b64(hmac("pw:$pw"))

    /** "E-mails" a fresh 6-digit code: kept for [StubBackend.lastCodeFor] and the outbox. */
    fun sendCode(email: String, purpose: String, subject: String): String {
        val code = (100_000 + rnd.nextInt(900_000)).toString()
        mail[email.lowercase()] = Mail(code, purpose, now() + 600_000)
        outbox.getOrPut(email.lowercase()) { ArrayList() } += "$subject: your code is $code (valid for 10 minutes)."
        return code
    }

    fun checkCode(email: String, code: String?, purposes: Set<String>): Boolean {
        val m = mail[email.lowercase()]?.takeIf { it.purpose in purposes && it.expires > now() && it.tries < 5 } ?: return false
        if (m.code != code?.trim()) { m.tries++; return false }
        mail.remove(email.lowercase()); return true
    }

    /** A user with the app's own account (first in the list; a bridge link reads and trades it) and the PRACTICE account the free
     *  demo uses; an instant demo's user ([appAccount] false) gets the practice account alone, as its first account. */
    fun newUser(email: String, pw: String?, appAccount: Boolean = true): User = User(newId("usr"), email.trim().lowercase(), pw?.let { hash(it) }).also {
        users += it; if (appAccount) newAcct(it, "LIVE"); newAcct(it, "PRACTICE")
        notify(it.id, "SYSTEM", "Welcome to KAVIX", "Your practice account is ready. Fund it and pick a trading style to start.")
    }

    fun newAcct(u: User, env: String, number: String = "KX" + digits(8)) = Acct(newId("acc"), u.id, number, env).also { accts += it; profiles[it.id] = pkg("AI_GUARD").profile() }

    fun issue(u: User, r: Req, old: Session? = null): Map<String, Any?> {
        val s = old ?: Session(newId("ses"), u.id, "", r.h["X-Forwarded-For"] ?: "127.0.0.1", r.h["X-Kavix-Client"] ?: r.h["User-Agent"] ?: "unknown").also { sessions += it }
        s.refresh = "rt_" + newId("r") + newId("t"); s.lastUsedAt = iso()
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64(Json.write(mapOf("sub" to u.id, "sid" to s.id, "iat" to now() / 1000, "exp" to now() / 1000 + 900, "n" to ++tokenCount)).toByteArray())
        return mapOf("tokens" to mapOf("accessToken" to "$head.$body.${b64(hmac("$head.$body"))}", "refreshToken" to s.refresh, "expiresIn" to 900), "user" to u.json())
    }

    fun session(r: Req): Session {
        val parts = r.bearer?.split('.')?.takeIf { it.size == 3 && b64(hmac(it[0] + "." + it[1])) == it[2] } ?: throw UNAUTHORIZED
        val claims = Json.parse(String(Base64.getUrlDecoder().decode(parts[1]))) as Map<*, *>
        if ((claims["n"] as Number).toLong() <= tokenFloor || (claims["exp"] as Number).toLong() * 1000 < now()) throw UNAUTHORIZED
        return sessions.firstOrNull { it.id == claims["sid"] && it.revokedAt == null }?.also { it.lastUsedAt = iso() } ?: throw UNAUTHORIZED
    }

    fun user(r: Req): User = session(r).let { s -> users.first { it.id == s.userId } }

    fun acct(u: User, id: String?): Acct = accts.firstOrNull { it.id == id?.trim() && it.userId == u.id }
        ?: throw Fail(404, "ACCOUNT_NOT_FOUND", if (id.isNullOrBlank()) "tradingAccountId is required" else "No trading account $id on your profile")
    fun acct(r: Req): Acct = acct(user(r), r.query("tradingAccountId") ?: r.str("tradingAccountId"))
    fun owner(a: Acct) = users.first { it.id == a.userId }

    fun post(a: Acct, type: String, amount: Double, reason: String, ref: String) { txns += Txn(a.id, type, amount, reason, ref) }
    fun balance(a: Acct) = txns.filter { it.acct == a.id }.sumOf { it.amount }
    fun openPos(a: Acct) = positions.filter { it.acct == a.id && it.open > 1e-9 }
    fun closed(a: Acct) = positions.filter { it.acct == a.id && it.closedLots > 0 }

    class Fig(val balance: Double, val equity: Double, val used: Double, val floating: Double, val open: Int) {
        val free get() = equity - used
        val level get() = if (used > 0) equity / used * 100 else null
    }

    fun fig(a: Acct): Fig {
        settle(a)
        val ps = openPos(a); val fl = ps.sumOf { it.floating() }; val bal = balance(a)
        return Fig(bal, bal + fl, ps.sumOf { marginFor(it.s, it.open, a.leverage) }, fl, ps.size)
    }

    /** Stops and targets are honoured at the current price whenever the account is looked at. */
    fun settle(a: Acct) = openPos(a).forEach { p ->
        val x = p.exit()
        p.sl?.let { if ((x - it) * p.dir <= 0) return@forEach close(p, p.open, "STOP_LOSS") }
        p.tp?.let { if ((x - it) * p.dir >= 0) close(p, p.open, "TAKE_PROFIT") }
    }

    fun close(p: Pos, lots: Double, reason: String) {
        val a = accts.first { it.id == p.acct }; val price = p.exit(); val q = min(lots, p.open)
        val g = usdMove(p.s, q, (price - p.entry) * p.dir); val c = COMMISSION * q
        p.gross += g; p.commission += c; p.closedLots = lotsOf(p.closedLots + q + 1e-9); p.closeValue += price * q; p.open = lotsOf(p.open - q + 1e-9)
        post(a, "TRADE_SETTLEMENT", g - c, "${p.s.code} ${p.side} ${dec(q, 2)} lots closed at ${px(p.s, price)}: $reason", p.id)
        if (p.open <= 1e-9) { p.closedAt = iso(); p.closedMs = now(); p.closeReason = reason }
        notify(a.userId, "TRADE", "${p.s.code} ${if (p.open <= 1e-9) "closed" else "partly closed"}",
            "${p.side} ${dec(q, 2)} lots at ${px(p.s, price)} (${words(reason)}): ${if (g - c >= 0) "+" else ""}${m2(g - c)} USD net.", "kavix://positions/${p.id}")
    }

    fun notify(userId: String, category: String, title: String, body: String, link: String? = null) { notes += Note(userId, category, title, body, link) }
    fun agent(a: Acct) = agents.getOrPut(a.id) { Agent(a.id) }
    fun event(g: Agent, type: String, symbol: String?, detail: String) { g.events.add(0, mapOf("type" to type, "symbol" to symbol, "detail" to detail, "createdAt" to iso())) }
    fun paid(u: User) = u.plan != null

    fun hmac(text: String): ByteArray = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(text.toByteArray()) }
    fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    companion object { const val COMMISSION = 3.5 }
}
