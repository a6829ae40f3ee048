/*
 * Stand-in for the backend's help (part of StubBackend): /v1/notifications, /v1/support (tickets, AI chat,
 * limits, speech) and the voice desk under /api/ai (chat, voice audit, trade unlock, speech).
 */
package stubs

import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

internal class Ticket(val userId: String, val reference: String, val subject: String, val category: String, val priority: String) {
    val id = newId("tkt"); val createdAt = iso(); var status = "OPEN"; val messages = ArrayList<Map<String, Any?>>(); var answeredAt = 0L
    fun json(full: Boolean) = mapOf("id" to id, "reference" to reference, "subject" to subject, "category" to category, "priority" to priority, "status" to status,
        "lastMessageAt" to messages.lastOrNull()?.get("createdAt"), "createdAt" to createdAt, "_count" to mapOf("messages" to messages.size), "messages" to if (full) messages else null)
}

private fun message(body: String, agent: Boolean) = mapOf("id" to newId("msg"), "fromAgent" to agent, "body" to body, "createdAt" to iso())

/** The desk answers a waiting customer message a few seconds after it was written, quoting it. */
private fun StubState.desk(t: Ticket) {
    val last = t.messages.lastOrNull() ?: return
    if (last["fromAgent"] == true || t.status !in setOf("OPEN", "PENDING_AGENT") || now() - t.answeredAt < 5_000) return
    val u = users.first { it.id == t.userId }; val said = last["body"].toString().let { if (it.length > 120) it.take(117) + "..." else it }
    t.messages += message("Hello ${u.fullName ?: mask(u.email)}, this is the KAVIX desk on ${t.reference}. You wrote: \"$said\". " +
        "We have looked at your ${t.category.lowercase()} question against your account and will follow up here; reply if anything changed.", true)
    t.status = "PENDING_CUSTOMER"; t.answeredAt = now()
    notify(u.id, "SUPPORT", "Reply on ${t.reference}", "The KAVIX desk answered \"${t.subject}\".", "kavix://support/${t.id}")
}

private val CHAT = mapOf(false to 20, true to 200)
private val VOICE = mapOf(false to 5, true to 100)

/** An answer made from the question and the trader's own account state. */
internal fun StubState.answer(u: User, question: String, acctId: String?): String {
    val q = question.lowercase(); val a = accts.firstOrNull { it.id == acctId && it.userId == u.id } ?: accts.first { it.userId == u.id }
    val f = fig(a); val out = ArrayList<String>()
    fun has(vararg w: String) = w.any { it in q }
    if (has("balance", "equity", "margin", "money", "fund", "paisa", "kitna")) out += "Your ${a.env.lowercase()} account ${a.number} holds ${m2(f.balance)} USD; equity is ${m2(f.equity)} USD with ${m2(f.free)} USD margin free."
    if (has("position", "open", "trade", "holding")) openPos(a).let { ps ->
        out += if (ps.isEmpty()) "You have no open positions on ${a.number}." else "You have ${ps.size} open position(s): " + ps.joinToString("; ") {
            "${it.s.code} ${it.side} ${dec(it.open, 2)} lots from ${px(it.s, it.entry)}, now ${px(it.s, it.exit())} (${m2(it.floating())} USD)" } + "."
    }
    if (has("closed", "history", "loss", "lost", "profit", "why", "stop")) closed(a).filter { it.open <= 1e-9 }.takeLast(3).let { ps ->
        out += if (ps.isEmpty()) "No trade has closed on ${a.number} yet." else "Your last closed trades: " + ps.reversed().joinToString("; ") {
            "${it.s.code} ${it.side} closed at ${px(it.s, it.closeValue / it.closedLots)} by ${words(it.closeReason.orEmpty())}, ${m2(it.net)} USD net" } + "."
    }
    if (has("autopilot", "auto", "robot")) agent(a).let { g -> out += "Autopilot on ${a.number} is ${g.status.lowercase()}" + (g.events.firstOrNull()?.let { e -> "; last event: ${e["detail"]}" } ?: "") + "." }
    if (has("plan", "subscri", "pay", "price of kavix", "upgrade")) out += u.plan?.let { "Your $it plan is active since ${u.planSince?.take(10)}." }
        ?: "You have no paid plan yet" + (u.requests.lastOrNull()?.let { r -> "; your ${r["planCode"]} request from ${r["createdAt"].toString().take(10)} is waiting for payment" } ?: "") + "."
    if (has("risk", "style", "limit")) limits(a).let { l -> out += "Your ${l.code} style risks ${l.num("riskPerTradePct")}% a trade, stops the day at ${l.num("maxDailyLossPct")}% and holds up to ${l.int("maxOpenPositions")} positions." }
    mentioned(q).take(3).forEach { s ->
        val p = Plan(s, tfMs("15m"))
        out += "${s.code} is at ${px(s, bid(s))} / ${px(s, ask(s))}; the 15m read is ${p.decision.replace('_', ' ').lowercase()} at ${(p.confidence * 100).toInt()}% (${(p.json()["explanation"] as String).substringAfter(": ")})"
    }
    if (out.isEmpty()) out += "I could not tie \"${question.trim().take(80)}\" to your data. Right now ${a.number} shows ${m2(f.equity)} USD equity and ${f.open} open position(s). " +
        "Ask about a symbol, your positions, closed trades, autopilot, risk or plan, or ask for a person and a ticket is opened."
    return out.joinToString(" ")
}

/** Speech stand-in: a short 8 kHz WAV whose tones follow the letters of the text. */
internal fun wav(text: String): ByteArray {
    val pcm = ByteArrayOutputStream()
    text.take(200).forEach { c -> val hz = if (c.isLetterOrDigit()) 180.0 + (c.lowercaseChar().code % 32) * 12 else 0.0
        repeat(480) { n -> pcm.write((128 + if (hz > 0) 90 * sin(2 * PI * hz * n / 8000) else 0.0).toInt()) } }
    val d = pcm.toByteArray(); val h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    h.put("RIFF".toByteArray()).putInt(36 + d.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(d.size)
    return h.array() + d
}

private fun StubState.tts(r: Req, u: User, max: Int): Res {
    val text = r.need("text").take(max); u.usage()
    if (u.voiceUsed >= VOICE[paid(u)]!!) throw Fail(429, "VOICE_LIMIT", "Today's ${VOICE[paid(u)]} natural-voice replies are used. They reset at midnight.")
    u.voiceUsed++; return Res(200, "audio/wav", wav(text))
}

private fun StubState.chat(r: Req): Pair<User, String> {
    val u = user(r).usage(); val q = r.need("question").take(500)
    if (u.chatUsed >= CHAT[paid(u)]!!) throw Fail(429, "CHAT_LIMIT", "Today's ${CHAT[paid(u)]} KAVIX AI answers are used. They reset at midnight.")
    u.chatUsed++; return u to answer(u, q, r.str("accountId"))
}

internal fun StubBackend.helpRoutes() {
    on("GET /v1/notifications") { r -> val u = st.user(r); val mine = st.notes.filter { it.userId == u.id }
        mapOf("notifications" to mine.reversed().take(r.query("take")?.toIntOrNull() ?: 50).map { mapOf("id" to it.id, "category" to it.category, "title" to it.title, "body" to it.body,
            "link" to it.link, "readAt" to it.readAt, "createdAt" to it.createdAt) }, "unread" to mine.count { it.readAt == null }) }
    on("POST /v1/notifications/{}/read") { r -> val u = st.user(r); val n = st.notes.firstOrNull { it.id == r.p[0] && it.userId == u.id } ?: throw Fail(404, "NOT_FOUND", "No such notification")
        n.readAt = n.readAt ?: iso(); mapOf("read" to true) }
    on("POST /v1/notifications/read-all") { r -> val u = st.user(r); val n = st.notes.filter { it.userId == u.id && it.readAt == null }; n.forEach { it.readAt = iso() }; mapOf("marked" to n.size) }

    on("GET /v1/support/tickets") { r -> val u = st.user(r); mapOf("tickets" to st.tickets.filter { it.userId == u.id }.reversed().onEach { st.desk(it) }.map { it.json(false) }) }
    on("GET /v1/support/tickets/{}") { r -> val u = st.user(r); val t = st.tickets.firstOrNull { it.id == r.p[0] && it.userId == u.id } ?: throw Fail(404, "TICKET_NOT_FOUND", "No such ticket")
        st.desk(t); mapOf("ticket" to t.json(true)) }
    on("POST /v1/support/tickets") { r ->
        val u = st.user(r); val body = r.need("body").take(4000)
        val t = Ticket(u.id, "KX-" + (1000 + st.tickets.size + 1), r.str("subject") ?: body.take(60), r.str("category") ?: "OTHER", r.str("priority") ?: "NORMAL")
        t.messages += message(body, false); t.answeredAt = now(); st.tickets += t; mapOf("ticket" to t.json(true))
    }
    on("POST /v1/support/tickets/{}/messages") { r -> val u = st.user(r); val t = st.tickets.firstOrNull { it.id == r.p[0] && it.userId == u.id } ?: throw Fail(404, "TICKET_NOT_FOUND", "No such ticket")
        if (t.status == "CLOSED") throw Fail(409, "TICKET_CLOSED", "${t.reference} is closed; open a new ticket")
        t.messages += message(r.need("body").take(4000), false); t.status = "PENDING_AGENT"; t.answeredAt = now(); mapOf("ticket" to t.json(true)) }
    on("POST /v1/support/tickets/{}/close") { r -> val u = st.user(r); val t = st.tickets.firstOrNull { it.id == r.p[0] && it.userId == u.id } ?: throw Fail(404, "TICKET_NOT_FOUND", "No such ticket")
        t.status = "CLOSED"; mapOf("ticket" to t.json(false)) }
    on("POST /v1/support/agent/chat") { r -> val (_, text) = st.chat(r); mapOf("answer" to text, "dataStatus" to "LIVE") }
    on("POST /v1/support/agent/chat/stream") { r ->
        val (_, text) = st.chat(r)
        val parts = Regex("\\S+\\s*").findAll(text).map { it.value }.chunked(4).map { Json.write(mapOf("delta" to it.joinToString(""))) }.toList()
        Res(200, "text/event-stream", ByteArray(0), parts + Json.write(mapOf("done" to true, "dataStatus" to "LIVE", "source" to "account")))
    }
    on("GET /v1/support/limits") { r -> val u = st.user(r).usage(); val p = st.paid(u)
        mapOf("paid" to p, "planCode" to u.plan, "chat" to mapOf("limit" to CHAT[p], "used" to u.chatUsed), "voice" to mapOf("enabled" to true, "limit" to VOICE[p], "used" to u.voiceUsed)) }
    on("POST /v1/support/tts") { r -> st.tts(r, st.user(r), 600) }
    on("POST /v1/support/agent/audit") { r -> st.user(r); r.need("question"); mapOf("recorded" to true) }

    on("POST /api/ai/chat") { r -> st.voice(r) }
    on("POST /api/ai/voice-audit") { r -> st.user(r); r.need("step"); mapOf("recorded" to true) }
    on("GET /api/ai/trade-unlock") { r -> st.unlock(st.user(r)) }
    on("POST /api/ai/trade-unlock/send") { r -> val u = st.user(r); st.sendCode(u.email, "UNLOCK", "Your KAVIX voice-trading code"); mapOf("to" to mask(u.email)) }
    on("POST /api/ai/trade-unlock/verify") { r -> val u = st.user(r)
        if (!st.checkCode(u.email, r.str("code"), setOf("UNLOCK"))) throw Fail(400, "CODE_INVALID", "Wrong or expired code")
        u.unlockUntil = now() + 30 * 60_000; st.unlock(u) }
    on("POST /api/ai/trade-unlock/lock") { r -> val u = st.user(r); u.unlockUntil = 0; st.unlock(u) }
    on("POST /api/ai/tts") { r -> st.tts(r, st.user(r), 700) }
}

private fun StubState.unlock(u: User) = ((u.unlockUntil - now()) / 1000).coerceAtLeast(0).let { left -> mapOf("required" to true, "unlocked" to (left > 0), "leftSec" to left, "minutes" to 30) }

private val VERB_BUY = Regex("\\b(buy|long|kharid\\w*)\\b"); private val VERB_SELL = Regex("\\b(sell|short|bech\\w*)\\b")
internal fun mentioned(q: String) = SYMS.filter { s -> s.code.lowercase() in q.replace(" ", "") || Regex("\\b" + Regex.escape(s.name.lowercase().substringBefore(" / ")) + "\\b").containsMatchIn(q) }
private fun num(q: String, re: String) = Regex(re).find(q)?.groupValues?.get(1)?.toDoubleOrNull()

/** The voice desk: reads an order, a close or a stop/target change from the last thing said; otherwise answers from the account. */
private fun StubState.voice(r: Req): Map<String, Any?> {
    val u = user(r).usage()
    val said = (r.body["messages"] as? List<*>)?.mapNotNull { it as? Map<*, *> }?.lastOrNull { it["role"] == "user" }?.get("content")?.toString()?.trim()
        ?: throw Fail(400, "VALIDATION", "messages must end with what the trader said")
    val ctx = ((r.body["context"] as? Map<*, *>)?.get("account") as? Map<*, *>)
    val a = accts.firstOrNull { it.id == ctx?.get("id")?.toString() && it.userId == u.id } ?: accts.first { it.userId == u.id }
    val real = ctx?.get("kind")?.toString()?.contains("real") == true || realMoney(a)
    val q = said.lowercase(); val s = mentioned(q).firstOrNull()
    val f = fig(a); val ps = openPos(a).filter { s == null || it.s == s }
    val base = mapOf("lang" to if (said.any { it in '\u0900'..'\u097F' }) "hi" else "en", "unlock" to if (real) unlock(u) else null)
    fun say(text: String, extra: Map<String, Any?> = emptyMap()) = base + mapOf("reply" to text, "speak" to text) + extra
    val side = if (VERB_BUY.containsMatchIn(q)) "BUY" else if (VERB_SELL.containsMatchIn(q)) "SELL" else null
    return when {
        Regex("\\b(close|band)\\b").containsMatchIn(q) -> if (ps.isEmpty()) say("There is no open ${s?.code ?: ""} position to close on ${a.number}.".replace("  ", " "))
            else say("Close ${ps.size} ${s?.code ?: ""} position(s), now ${m2(ps.sumOf { it.floating() })} USD in total? Say yes to confirm.".replace("  ", " "),
                mapOf("action" to mapOf("type" to "close", "symbol" to s?.code, "ids" to ps.map { it.id }, "pl" to dec(ps.sumOf { it.floating() }, 2).toDouble(), "which" to if (s == null) "all" else s.code)))
        s != null && ps.isNotEmpty() && Regex("\\b(stop|sl|target|tp|take profit)\\b").containsMatchIn(q) && side == null -> {
            val sl = num(q, "(?:stop(?: loss)?|sl)\\D{0,8}([0-9]+(?:\\.[0-9]+)?)"); val tp = num(q, "(?:target|tp|take profit)\\D{0,8}([0-9]+(?:\\.[0-9]+)?)")
            if (sl == null && tp == null) say("Say the new stop or target price for ${s.code}, for example \"move the stop to ${px(s, ps.first().entry)}\".")
            else say("Set ${listOfNotNull(sl?.let { "stop ${px(s, it)}" }, tp?.let { "target ${px(s, it)}" }).joinToString(" and ")} on ${ps.size} ${s.code} position(s)? Say yes to confirm.",
                mapOf("action" to mapOf("type" to "modify", "symbol" to s.code, "changes" to ps.map { p -> mapOf("id" to p.id, "side" to p.side, "lots" to dec(p.open, 2).toDouble(),
                    "sl" to (sl ?: p.sl), "tp" to (tp ?: p.tp), "oldSl" to p.sl, "oldTp" to p.tp) })))
        }
        side != null && s != null -> {
            val plan = Plan(s, tfMs("15m")); val dir = if (side == "BUY") 1 else -1; val entry = if (dir > 0) ask(s) else bid(s)
            val sl = num(q, "(?:stop(?: loss)?|sl)\\D{0,8}([0-9]+(?:\\.[0-9]+)?)") ?: round(entry - dir * 1.2 * plan.atr, s)
            val tp = num(q, "(?:target|tp|take profit)\\D{0,8}([0-9]+(?:\\.[0-9]+)?)") ?: round(entry + dir * 2.6 * plan.atr, s)
            val perLot = usdMove(s, 1.0, abs(entry - sl)).coerceAtLeast(1e-9); val atRule = lotsOf(f.equity * 0.01 / perLot)
            val lots = num(q, "([0-9]+(?:\\.[0-9]+)?)\\s*(?:lot|lots)") ?: atRule.coerceAtLeast(0.01)
            val risk = lots * perLot; val pct = if (f.equity > 0) risk / f.equity * 100 else 100.0; val above = pct > 1.0
            say("$side ${dec(lots, 2)} lots of ${s.code} at about ${px(s, entry)}, stop ${px(s, sl)}, target ${px(s, tp)}: ${m2(risk)} USD (${dec(pct, 2)}%) at risk. " +
                (if (plan.decision != side) "Note the 15m read is ${plan.decision.replace('_', ' ').lowercase()}. " else "") + "Say yes to place it.",
                mapOf("action" to mapOf("type" to "order", "symbol" to s.code, "side" to side, "lots" to dec(lots, 2).toDouble(), "sl" to sl, "tp" to tp, "entry" to entry, "count" to 1,
                    "riskUsd" to dec(risk, 2).toDouble(), "riskPct" to dec(pct, 2).toDouble(), "aboveRule" to above, "lotsAtRule" to atRule, "levelsFrom" to if ("stop" in q || "sl" in q) null else "kavix",
                    "confirmTwice" to (above || real), "warning" to if (above) mapOf("text" to "This risks ${dec(pct, 2)}% of the account, above the 1% rule (${dec(atRule, 2)} lots).") else null)))
        }
        side != null -> say("Which market should I ${side.lowercase()}? Say a symbol such as EURUSD or gold.")
        else -> say(answer(u, said, a.id))
    }
}
