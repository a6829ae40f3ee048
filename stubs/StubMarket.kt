/*
 * Stand-in for the market data (part of StubBackend): the symbols and their computed prices and candles,
 * KavixApiRepository's /market and /ai routes and TerminalFeed's /feed/history.
 */
package stubs

import java.time.*
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/** An instrument the stand-in prices: contract size, pip and typical spread in pips. */
internal class Sym(val code: String, val name: String, val type: String, val base: Double, val digits: Int, val contract: Double, val pip: Double, val spread: Double) {
    val quote: String get() = if (type == "FOREX") code.substring(3) else "USD"
}

internal val SYMS = listOf(
    Sym("EURUSD", "Euro / US Dollar", "FOREX", 1.0850, 5, 1e5, 1e-4, 1.0), Sym("GBPUSD", "British Pound / US Dollar", "FOREX", 1.2700, 5, 1e5, 1e-4, 1.2),
    Sym("USDJPY", "US Dollar / Japanese Yen", "FOREX", 151.20, 3, 1e5, 0.01, 1.0), Sym("AUDUSD", "Australian Dollar / US Dollar", "FOREX", 0.6600, 5, 1e5, 1e-4, 1.2),
    Sym("USDCAD", "US Dollar / Canadian Dollar", "FOREX", 1.3600, 5, 1e5, 1e-4, 1.5), Sym("USDCHF", "US Dollar / Swiss Franc", "FOREX", 0.8800, 5, 1e5, 1e-4, 1.5),
    Sym("NZDUSD", "New Zealand Dollar / US Dollar", "FOREX", 0.6100, 5, 1e5, 1e-4, 1.8), Sym("EURJPY", "Euro / Japanese Yen", "FOREX", 164.00, 3, 1e5, 0.01, 1.8),
    Sym("GBPJPY", "British Pound / Japanese Yen", "FOREX", 192.00, 3, 1e5, 0.01, 2.5), Sym("EURGBP", "Euro / British Pound", "FOREX", 0.8550, 5, 1e5, 1e-4, 1.5),
    Sym("XAUUSD", "Gold / US Dollar", "METAL", 2350.0, 2, 100.0, 0.1, 3.0), Sym("XAGUSD", "Silver / US Dollar", "METAL", 28.0, 3, 5000.0, 0.01, 2.5),
    Sym("BTCUSD", "Bitcoin / US Dollar", "CRYPTO", 65000.0, 2, 1.0, 1.0, 25.0), Sym("ETHUSD", "Ether / US Dollar", "CRYPTO", 3200.0, 2, 1.0, 0.1, 15.0),
    Sym("US30", "Wall Street 30", "INDEX", 39000.0, 1, 1.0, 1.0, 2.0), Sym("NAS100", "US Tech 100", "INDEX", 18000.0, 1, 1.0, 1.0, 1.5),
    Sym("SPX500", "US 500", "INDEX", 5200.0, 1, 1.0, 0.1, 5.0), Sym("USOIL", "US Crude Oil", "COMMODITY", 78.0, 2, 1000.0, 0.01, 3.0),
)

internal fun symOrNull(code: String?) = SYMS.firstOrNull { it.code.equals(code?.trim(), true) }
internal fun sym(code: String?) = symOrNull(code) ?: throw Fail(404, "UNKNOWN_SYMBOL", "${code ?: "Symbol"} is not priced here")

/** The moving price source: a sum of slow and fast waves around each instrument's base level. */
internal fun mid(s: Sym, t: Long = now()): Double {
    val h = abs(s.code.hashCode()); val x = t / 1000.0
    return s.base * (1 + 0.004 * sin(x / 5400 + h % 7) + 0.0012 * sin(x / 610 + h % 5) + 0.0004 * sin(x / 47 + h % 3) + 0.00015 * sin(x / 7.3 + h % 11))
}
internal fun bid(s: Sym, t: Long = now()) = round(mid(s, t) - s.spread * s.pip / 2, s)
internal fun ask(s: Sym, t: Long = now()) = round(mid(s, t) + s.spread * s.pip / 2, s)
internal fun round(x: Double, s: Sym) = dec(x, s.digits).toDouble()
internal fun px(s: Sym, x: Double) = dec(x, s.digits)

/** US dollars per one unit of the instrument's quote currency. */
internal fun usdPer(s: Sym): Double = when (val q = s.quote) {
    "USD" -> 1.0
    else -> symOrNull(q + "USD")?.let { mid(it) } ?: symOrNull("USD$q")?.let { 1 / mid(it) } ?: 1.0
}
internal fun usdMove(s: Sym, lots: Double, distance: Double) = distance * lots * s.contract * usdPer(s)
internal fun marginFor(s: Sym, lots: Double, leverage: Int) = lots * s.contract * mid(s) * usdPer(s) / leverage

internal class Bar(val start: Long, val open: Double, val high: Double, val low: Double, val close: Double, val volume: Double)

internal fun tfMs(tf: String?): Long {
    val t = tf?.trim()?.lowercase().orEmpty()
    val n = t.filter { it.isDigit() }.toLongOrNull() ?: 1
    return when {
        t.isEmpty() -> 900_000L
        t == "d" || t.startsWith("d") || t.endsWith("d") -> 86_400_000L * n
        t.startsWith("h") || t.endsWith("h") -> 3_600_000L * n
        t.startsWith("w") || t.endsWith("w") -> 7 * 86_400_000L * n
        else -> 60_000L * n
    }
}
internal fun tfLabel(ms: Long) = if (ms >= 86_400_000) "${ms / 86_400_000}d" else if (ms >= 3_600_000) "${ms / 3_600_000}h" else "${ms / 60_000}m"

internal fun candles(s: Sym, tf: Long, count: Int, end: Long = now()): List<Bar> {
    val last = end / tf * tf
    return (count - 1 downTo 0).map { k ->
        val a = last - k * tf; val b = min(a + tf, end)
        val xs = (0..12).map { mid(s, a + (b - a) * it / 12) }
        Bar(a, round(xs.first(), s), round(xs.max(), s), round(xs.min(), s), round(xs.last(), s), dec(xs.zipWithNext { p, q -> abs(q - p) }.sum() / s.pip * 10, 0).toDouble())
    }
}

internal fun barMap(s: Sym, b: Bar) = mapOf("timestamp" to iso(b.start), "open" to px(s, b.open), "high" to px(s, b.high), "low" to px(s, b.low), "close" to px(s, b.close))

/** A trend read: 9- against 21-bar averages, scaled by the average range; levels from that range. */
internal class Plan(val s: Sym, val tf: Long) {
    val bars = candles(s, tf, 40)
    val atr = bars.takeLast(14).map { it.high - it.low }.average().coerceAtLeast(s.pip * 3)
    val fast = bars.takeLast(9).map { it.close }.average()
    val slow = bars.takeLast(21).map { it.close }.average()
    val edge = (fast - slow) / atr
    val decision = if (edge > 0.25) "BUY" else if (edge < -0.25) "SELL" else "NO_TRADE"
    val confidence = min(0.92, 0.5 + abs(edge) * 0.18)
    val entry = if (decision == "SELL") bid(s) else ask(s)
    private val dir = if (decision == "SELL") -1 else 1
    val stop = round(entry - dir * 1.2 * atr, s)
    val tp1 = round(entry + dir * 2.6 * atr, s)
    val tp2 = round(entry + dir * 4.0 * atr, s)
    val move5 = (bars.last().close - bars[bars.size - 6].close) / s.pip
    fun pips(x: Double) = dec(abs(x) / s.pip, 1)
    fun json(): Map<String, Any?> {
        val trade = decision != "NO_TRADE"; val label = tfLabel(tf)
        val regime = if (abs(edge) > 0.8) "TRENDING" else if (abs(edge) > 0.25) "DRIFTING" else "RANGING"
        val side = if (fast >= slow) "above" else "below"
        return mapOf(
            "symbol" to s.code, "timeframe" to label, "decision" to decision, "confidence" to dec(confidence, 2),
            "entryZone" to if (trade) mapOf("low" to px(s, entry - 0.05 * atr), "high" to px(s, entry + 0.05 * atr)) else emptyMap<String, Any>(),
            "stopLoss" to if (trade) px(s, stop) else null, "takeProfit1" to if (trade) px(s, tp1) else null,
            "takeProfit2" to if (trade) px(s, tp2) else null, "riskReward" to if (trade) dec((tp1 - entry) / (entry - stop), 2) else null,
            "expectedHoldingTime" to "${tfLabel(tf * 4)} to ${tfLabel(tf * 16)}", "marketRegime" to regime,
            "reasonsToTrade" to if (trade) listOf("The 9-bar average is $side the 21-bar average by ${dec(abs(edge), 2)} average ranges on $label", "The last five $label bars moved ${dec(move5, 1)} pips") else emptyList(),
            "reasonsNotToTrade" to listOfNotNull(if (!trade) "The averages are only ${dec(abs(edge), 2)} ranges apart: no clear direction" else null, "The average $label range is ${pips(atr)} pips, so the stop sits ${pips(1.2 * atr)} pips away"),
            "invalidationCondition" to if (trade) "A $label close beyond ${px(s, stop)}" else "A $label close that opens the averages beyond a quarter range",
            "whatCanGoWrong" to listOf("A reversal of the last ${dec(abs(move5), 1)}-pip move", "The spread of ${dec(s.spread, 1)} pips widening on news"),
            "dataTimestamp" to iso(bars.last().start), "provider" to "stand-in price source", "freshness" to "FRESH", "modelVersion" to "sma-9-21/atr-14",
            "explanation" to "${s.code} on $label: 9-bar average ${px(s, fast)} is $side the 21-bar ${px(s, slow)}; " +
                if (trade) "$decision from ${px(s, entry)}, stop ${px(s, stop)}, targets ${px(s, tp1)} and ${px(s, tp2)}." else "no trade until they separate.",
        )
    }
}

internal fun quoteFrame(s: Sym) = mapOf("type" to "quote", "quote" to mapOf("symbol" to s.code, "bid" to px(s, bid(s)), "ask" to px(s, ask(s)),
    "mid" to px(s, mid(s)), "spread" to dec(s.spread, 1), "timestamp" to iso(), "marketOpen" to true))
internal fun candleFrame(s: Sym, tf: String) = mapOf("type" to "candle", "symbol" to s.code, "timeframe" to tf, "candle" to barMap(s, candles(s, tfMs(tf), 1).last()))
internal fun feedFrame(t: String) = mapOf("t" to t, "d" to SYMS.map { mapOf("symbol" to it.code, "bid" to bid(it), "ask" to ask(it), "time" to now(), "live" to true, "closed" to false) })

internal fun StubBackend.marketRoutes() {
    on("GET /market/symbols") { mapOf("symbols" to SYMS.map { mapOf("symbol" to it.code, "displayName" to it.name, "assetType" to it.type, "enabled" to true) }) }
    on("GET /market/quotes") { mapOf("quotes" to SYMS.map { mapOf("symbol" to it.code, "bid" to px(it, bid(it)), "ask" to px(it, ask(it)), "spread" to dec(it.spread, 1), "marketOpen" to true) }) }
    on("GET /market/candles") { r ->
        val s = sym(r.query("symbol")); val n = (r.query("limit")?.toIntOrNull() ?: 200).coerceIn(1, 1000)
        mapOf("candles" to candles(s, tfMs(r.query("timeframe")), n).map { barMap(s, it) })
    }
    on("GET /market/status") {
        val h = Instant.now().atZone(ZoneOffset.UTC).hour
        val open = listOf("Sydney" to (21..23) + (0..5), "Tokyo" to (0..8), "London" to (7..15), "New York" to (12..20)).filter { h in it.second }.map { it.first }
        mapOf("provider" to mapOf("name" to "stand-in price source", "session" to open.joinToString(" + ").ifEmpty { "Between sessions" }))
    }
    for (p in listOf("", "/v1")) {
        on("GET $p/ai/status") { mapOf("healthy" to true, "executionEnabled" to true) }
        on("GET $p/ai/analysis/{}") { r -> mapOf("analysis" to Plan(sym(r.p[0]), tfMs(r.query("timeframe"))).json()) }
    }
    on("GET /feed/history") { r ->
        val s = sym(r.query("symbol"))
        val tf = mapOf("M1" to 60_000L, "M5" to 300_000L, "M15" to 900_000L, "M30" to 1_800_000L, "H1" to 3_600_000L, "H4" to 14_400_000L, "D1" to 86_400_000L)[r.query("tf")?.uppercase()]
            ?: throw Fail(400, "BAD_TIMEFRAME", "tf must be M1, M5, M15, M30, H1, H4 or D1")
        val bars = candles(s, tf, (r.query("count")?.toIntOrNull() ?: 300).coerceIn(1, 1000))
        Res(200, "application/json", Json.write(bars.map { mapOf("time" to it.start / 1000, "open" to it.open, "high" to it.high, "low" to it.low, "close" to it.close, "volume" to it.volume) }).toByteArray())
    }
}
