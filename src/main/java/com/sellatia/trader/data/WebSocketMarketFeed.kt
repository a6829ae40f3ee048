/*
 * Streams live quotes and candles over an OkHttp WebSocket and republishes them as MarketEvent
 * values on a shared flow. subscribe stores the symbols and timeframe. It opens the socket on
 * first use; on an open socket it resends the subscription only when either value changed, and
 * onOpen resends it after every connect. Incoming text goes through the companion's parse. A
 * failure or server close emits a not-live Status and schedules a backoff reconnect on a daemon
 * thread. close sets a flag that blocks reconnects until the next subscribe clears it.
 */
package com.sellatia.trader.data

import com.sellatia.trader.core.Candle

import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

class WebSocketMarketFeed(
    private val apiBaseUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build(),
    private val now: () -> Long = { System.currentTimeMillis() },
) : MarketFeed {
    // Emitting never suspends: past 256 buffered events the oldest are dropped, so slow collectors
    // lose old events instead of blocking OkHttp's listener thread.
    private val _events = MutableSharedFlow<MarketEvent>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: SharedFlow<MarketEvent> = _events
    private val closed = AtomicBoolean(false)
    // Written from listener and backoff threads; its identity also marks which socket's callbacks
    // still count.
    @Volatile private var socket: WebSocket? = null
    private var symbols: List<String> = emptyList()
    private var timeframe: String = "15m"
    // Consecutive reconnect count, reset to 0 by onOpen and used to size the backoff.
    private var attempt = 0
    // Zero until the first open, which keeps isFresh false before any connection.
    @Volatile private var lastMessageAt = 0L

    override fun subscribe(symbols: List<String>, timeframe: String) {
        if (symbols.isEmpty()) return
        // Keep the socket open. Re-send only when the subscription actually
        // changes.
        val changed = symbols != this.symbols || timeframe != this.timeframe
        this.symbols = symbols
        this.timeframe = timeframe
        // A new subscription revives a feed that close had shut down.
        closed.set(false)
        when {
            // No subscription is sent here because onOpen sends it once the handshake completes.
            socket == null -> open()
            changed -> sendSubscription()
        }
    }

    override fun close() {
        closed.set(true)
        socket?.close(1000, "client closed")
        // With socket cleared, the later onClosed for the old socket fails the identity check and
        // schedules no reconnect.
        socket = null
    }

    /** True if a message arrived within [maxSilenceMillis]. */
    fun isFresh(maxSilenceMillis: Long = 45_000): Boolean =
        lastMessageAt > 0 && now() - lastMessageAt <= maxSilenceMillis

    private fun open() {
        if (closed.get()) return
        val request = Request.Builder().url(marketSocketUrl(apiBaseUrl)).build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                attempt = 0
                lastMessageAt = now()
                emit(MarketEvent.Status(true, "Live"))
                sendSubscription()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                lastMessageAt = now()
                parse(text)?.let(::emit)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Callbacks from a socket already replaced or dropped are ignored, so a stale
                // socket cannot start a second reconnect loop.
                if (webSocket !== socket) return
                emit(MarketEvent.Status(false, t.message ?: "Feed unavailable"))
                reconnect()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answer the relay's close so onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket !== socket) return
                emit(MarketEvent.Status(false, reason.ifBlank { "Feed closed" }))
                reconnect()
            }
        })
    }

    private fun reconnect() {
        socket = null
        if (closed.get()) return
        // The delay doubles from 1 s per attempt and caps at 30 s: attempts 0 to 5 wait 1, 2, 4,
        // 8, 16 and 30 s. The shift stops at 5, so later attempts stay at 30 s.
        val delayMs = minOf(30_000L, 1_000L shl minOf(attempt, 5))
        attempt += 1
        Thread {
            Thread.sleep(delayMs)
            // Checked again after the sleep, so a close or a socket opened meanwhile cancels this
            // attempt.
            if (!closed.get() && socket == null) open()
        }.apply { isDaemon = true }.start()
    }

    private fun sendSubscription() {
        val subscribe = JSONObject()
            .put("action", "subscribe")
            .put("symbols", JSONArray(symbols))
            .put("timeframes", JSONArray(listOf(timeframe)))
        // Does nothing while no socket is set; onOpen sends the subscription later.
        socket?.send(subscribe.toString())
    }

    private fun emit(event: MarketEvent) {
        _events.tryEmit(event)
    }

    companion object {
        /**
         * Malformed JSON, a missing field or a non-numeric price makes runCatching yield null, as
         * does an unknown type, so such messages are dropped instead of thrown.
         */
        fun parse(text: String): MarketEvent? = runCatching {
            val message = JSONObject(text)
            when (message.optString("type")) {
                "quote" -> {
                    val quote = message.getJSONObject("quote")
                    val bid = quote.getString("bid").toDouble()
                    val ask = quote.getString("ask").toDouble()
                    // Without a usable mid, bid 1.1000 and ask 1.1002 give 1.1001.
                    val mid = quote.optString("mid").toDoubleOrNull() ?: ((bid + ask) / 2.0)
                    MarketEvent.Tick(
                        symbol = quote.getString("symbol"),
                        bid = bid,
                        ask = ask,
                        mid = mid,
                        spread = quote.optString("spread", ""),
                        timestampMillis = parseInstant(quote.optString("timestamp")),
                        marketOpen = quote.optBoolean("marketOpen", true),
                    )
                }
                "candle" -> {
                    val candle = message.getJSONObject("candle")
                    MarketEvent.Bar(
                        symbol = message.getString("symbol"),
                        timeframe = message.optString("timeframe", "15m"),
                        candle = Candle(
                            openTime = parseInstant(candle.getString("timestamp")),
                            open = candle.getString("open").toDouble(),
                            high = candle.getString("high").toDouble(),
                            low = candle.getString("low").toDouble(),
                            close = candle.getString("close").toDouble(),
                        ),
                    )
                }
                "subscribed", "connected" -> MarketEvent.Status(true, "Live")
                "error" -> MarketEvent.Status(false, message.optString("message", "Feed error"))
                else -> null
            }
        }.getOrNull()

        /**
         * Null, blank or non-ISO-8601 timestamps become the current wall-clock time from
         * System.currentTimeMillis, not the injected now.
         */
        fun parseInstant(value: String?): Long =
            if (value.isNullOrBlank()) System.currentTimeMillis() else runCatching { Instant.parse(value).toEpochMilli() }.getOrElse { System.currentTimeMillis() }
    }
}
