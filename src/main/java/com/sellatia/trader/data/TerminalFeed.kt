package com.sellatia.trader.data

import com.sellatia.trader.core.Candle
import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The indicative quote/candle feed from the Terminal's /feed relay. Two contracts:
 *
 *  - REST /history?symbol=&tf=&count= — OHLC candles, oldest→newest
 *  - WebSocket /stream — quote frames that drive the live bid/ask
 *
 * These prices are *indicative* — they can differ from the MT5 broker's quotes.
 */
class TerminalFeed(
    private val base: String = BASE,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build(),
) {

    /**
     * Recent OHLC for a symbol/timeframe, oldest→newest. Throws for a timeframe the feed has no chart for
     * and on an unsuccessful answer. Volume is kept only for [REAL_VOLUME] symbols; other symbols' candles
     * get no volume.
     */
    suspend fun history(symbol: String, timeframe: String, count: Int): List<Candle> = withContext(Dispatchers.IO) {
        // Unsupported timeframes fail before any request is sent.
        val tf = timeframeOf(timeframe) ?: throw IllegalStateException("The VELTRA Terminal feed has no $timeframe chart")
        // Count is clamped to 1..1000, so 0 asks for 1 bar and 5000 for 1000.
        val url = "$base/history?symbol=${symbol.uppercase()}&tf=$tf&count=${count.coerceIn(1, 1000)}"
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("VELTRA Terminal feed answered ${response.code}")
            val bars = parseHistory(response.body?.string().orEmpty())
            if (symbol.uppercase() in REAL_VOLUME) bars else bars.map { it.copy(volume = null) }
        }
    }

    /**
     * Stream live quotes for [symbol], reconnecting with bounded backoff while alive. Returns a handle whose
     * [close][Closeable.close] stops the socket and prevents reconnects.
     */
    fun stream(symbol: String, onQuote: (TerminalQuote) -> Unit): Closeable {
        val wanted = symbol.uppercase()
        val closed = AtomicBoolean(false)
        var socket: WebSocket? = null
        var attempt = 0

        fun open() {
            if (closed.get()) return
            socket = client.newWebSocket(
                Request.Builder().url(socketUrl(base)).build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // A successful open resets the count, so the next drop waits 2 s again.
                        attempt = 0
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Frames still arriving after close are dropped rather than passed to
                        // onQuote.
                        if (closed.get()) return
                        parseQuotes(text, wanted)?.let(onQuote)
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = again()
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Answer the relay's close so onClosed follows.
                        webSocket.close(1000, null)
                    }
                    // A clean close from the relay reconnects just like a failure, unless the
                    // handle was closed.
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = again()
                    private fun again() {
                        if (closed.get()) return
                        // The shift grows with each failed try and is capped at 5, so waits run 2
                        // s, 4 s, 8 s, 16 s, then 30 s; 1000 shl 5 = 32000 is cut to 30000.
                        val delay = (1_000L shl (++attempt).coerceAtMost(5)).coerceAtMost(30_000L)
                        // Wait out the backoff on a daemon thread, then reconnect.
                        Thread {
                            try {
                                Thread.sleep(delay)
                            } catch (_: Throwable) {
                            }
                            // open() checks closed again, so closing during the wait stops the
                            // reconnect.
                            open()
                        }.apply { isDaemon = true }.start()
                    }
                },
            )
        }
        open()
        // Setting closed first makes the onClosed callback this close triggers skip again(), so no
        // reconnect follows.
        return Closeable { closed.set(true); socket?.close(1000, "chart closed") }
    }

    companion object {
        /** The Terminal's shared feed. */
        val BASE: String = System.getProperty("kavix.feed.url") ?: "https://terminal.veltra.example/feed"

        /** The symbols the relay carries. */
        val SYMBOLS = setOf(
            "EURUSD", "GBPUSD", "USDJPY", "AUDUSD", "USDCAD", "USDCHF", "NZDUSD",
            "EURJPY", "GBPJPY", "EURGBP", "XAUUSD", "XAGUSD",
            "BTCUSD", "ETHUSD", "US30", "NAS100", "SPX500", "USOIL",
        )

        /** Symbols whose feed volume is kept; every other symbol's volume is dropped. */
        val REAL_VOLUME = setOf("BTCUSD", "ETHUSD")

        /** Notice for feed-driven prices. */
        const val INDICATIVE_NOTE = "Indicative price from the VELTRA Terminal feed — your MT5 broker's price can differ."

        /** True when the relay carries the symbol and has a chart for the timeframe. */
        fun supports(symbol: String?, timeframe: String): Boolean {
            // A null symbol is never supported.
            val s = symbol?.uppercase() ?: return false
            return SYMBOLS.contains(s) && timeframeOf(timeframe) != null
        }

        /**
         * The feed's timeframe for an app timeframe. The relay serves only M1/M5/M15/M30/H1/H4/D1; anything
         * else gives null.
         */
        fun timeframeOf(app: String): String? = when (app.trim().lowercase()) {
            "m1", "1m" -> "M1"
            "m5", "5m" -> "M5"
            "m15", "15m" -> "M15"
            "m30", "30m" -> "M30"
            "h1", "1h", "60m" -> "H1"
            "h4", "4h" -> "H4"
            "d1", "1d", "d" -> "D1"
            else -> null
        }

        /** http(s)://host/path → ws(s)://host/path/stream. https→wss, http→ws. */
        fun socketUrl(base: String): String {
            // Dropping trailing slashes avoids a "//stream" path; a base with any other scheme
            // keeps it unchanged.
            val trimmed = base.trimEnd('/')
            val ws = when {
                trimmed.startsWith("https://") -> "wss://" + trimmed.removePrefix("https://")
                trimmed.startsWith("http://") -> "ws://" + trimmed.removePrefix("http://")
                else -> trimmed
            }
            return "$ws/stream"
        }

        /** Parse a /history array into candles, oldest→newest, skipping any malformed bar. */
        fun parseHistory(json: String): List<Candle> {
            val arr = JSONArray(json)
            val out = ArrayList<Candle>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Times arrive in seconds and are multiplied into milliseconds below, so 60
                // becomes 60000; a missing, zero or negative time skips the bar.
                val t = o.optLong("time", -1).takeIf { it > 0 } ?: continue
                val open = o.optDouble("open")
                val high = o.optDouble("high")
                val low = o.optDouble("low")
                val close = o.optDouble("close")
                if (listOf(open, high, low, close).any { it.isNaN() || it.isInfinite() }) continue
                // A missing volume reads as NaN and becomes null, as does a negative one.
                val volume = o.optDouble("volume").takeIf { it.isFinite() && it >= 0 }
                out += Candle(t * 1000L, open, high, low, close, volume)
            }
            // Sorting gives oldest→newest whatever order the relay sent.
            return out.sortedBy { it.openTime }
        }

        /**
         * Pull this symbol's bid/ask out of a /stream frame, or null for any other frame type or when no
         * entry for the symbol has a positive, finite bid and ask. The last such entry wins.
         */
        fun parseQuotes(text: String, symbol: String): TerminalQuote? {
            // A frame that isn't JSON is ignored instead of throwing on the socket thread.
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return null
            val t = msg.optString("t")
            if (t != "snapshot" && t != "quotes") return null
            val arr = msg.optJSONArray("d") ?: return null
            var found: TerminalQuote? = null
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The symbol matches in any case; the quote always carries it uppercased.
                if (!o.optString("symbol").equals(symbol, ignoreCase = true)) continue
                val bid = o.optDouble("bid")
                val ask = o.optDouble("ask")
                // NaN, infinite, zero or negative prices skip the entry, so an earlier valid one
                // can still win.
                if (!bid.isFinite() || !ask.isFinite() || bid <= 0 || ask <= 0) continue
                found = TerminalQuote(
                    symbol.uppercase(),
                    bid,
                    ask,
                    o.optLong("time", System.currentTimeMillis()),
                    o.optBoolean("live", false),
                    o.optBoolean("closed", false),
                )
            }
            return found
        }
    }
}
