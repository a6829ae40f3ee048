package com.sellatia.trader.broker

import com.sellatia.trader.core.Candle
import com.sellatia.trader.core.Direction
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.MarketQuote

/**
 * The seam between the trading system and any execution venue.
 *
 * [SimulatedBrokerGateway] is the implementation that routes nothing to a real venue.
 */
interface BrokerGateway {

    /** Human-readable venue name. */
    val venueName: String

    /** Whether this gateway can place real-money orders. */
    val isLive: Boolean

    val connectionState: ConnectionState

    fun instruments(): List<Instrument>
    fun quotes(): Map<String, MarketQuote>
    fun candles(symbol: String): List<Candle>

    /** The venue's notion of "now". */
    fun now(): Long

    /**
     * Callers must check the result; only Filled carries a position id and fill price.
     */
    fun submitMarketOrder(request: OrderRequest): OrderResult
    fun closePosition(brokerPositionId: String): OrderResult

    /**
     * Amends the stop-loss on an open position.
     */
    fun amendStop(brokerPositionId: String, newStop: Double): OrderResult

    /**
     * label holds the text for display, e.g. DEGRADED shows as "Degraded".
     */
    enum class ConnectionState(val label: String) {
        SIMULATED("Simulated feed"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        DEGRADED("Degraded"),
        DISCONNECTED("Disconnected"),
    }

    data class OrderRequest(
        val symbol: String,
        val direction: Direction,
        val lots: Double,
        val stopLoss: Double,
        val takeProfit: Double,
        val clientTag: String,
    )

    /**
     * Sealed, so a when over the result is exhaustive without an else branch; adding a case forces
     * every such caller to handle it.
     */
    sealed interface OrderResult {
        data class Filled(
            val brokerPositionId: String,
            val fillPrice: Double,
            val filledLots: Double,
            val timestamp: Long,
        ) : OrderResult

        data class Rejected(val reason: String) : OrderResult
        data class Failed(val error: String) : OrderResult
    }
}
