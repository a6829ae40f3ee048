/*
 * Serves instruments, quotes, candles and the clock straight from one wrapped MarketSimulator, so
 * every read reflects whatever state the latest tick() left in it. Order placement, closing and
 * stop amendment return Rejected without touching the simulator, leaving execution to the local
 * engine.
 */
package com.sellatia.trader.broker

import com.sellatia.trader.core.Candle
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.MarketQuote
import com.sellatia.trader.core.MarketSimulator

/**
 * Paper-money venue backed by a [MarketSimulator] for instruments, quotes and candles.
 */
class SimulatedBrokerGateway(
    private val simulator: MarketSimulator = MarketSimulator(),
) : BrokerGateway {

    override val venueName: String = "Meridex Simulated"
    /**
     * Kept false so callers treat this gateway as unable to place real-money orders.
     */
    override val isLive: Boolean = false
    override val connectionState: BrokerGateway.ConnectionState = BrokerGateway.ConnectionState.SIMULATED

    override fun instruments(): List<Instrument> = simulator.instrumentsList()
    override fun quotes(): Map<String, MarketQuote> = simulator.quotes()
    override fun candles(symbol: String): List<Candle> = simulator.candles(symbol)
    override fun now(): Long = simulator.now

    /**
     * Nothing else here advances the simulator, so prices, candles and now() stay fixed until a
     * caller ticks.
     */
    fun tick() {
        simulator.tick()
    }

    // The simulated venue routes nothing: these calls are always rejected,
    // since execution is handled by the local engine.
    override fun submitMarketOrder(request: BrokerGateway.OrderRequest): BrokerGateway.OrderResult =
        BrokerGateway.OrderResult.Rejected("Simulated mode — orders are filled by the local engine, not routed to a venue")

    override fun closePosition(brokerPositionId: String): BrokerGateway.OrderResult =
        BrokerGateway.OrderResult.Rejected("Simulated mode — positions are closed by the local engine")

    override fun amendStop(brokerPositionId: String, newStop: Double): BrokerGateway.OrderResult =
        BrokerGateway.OrderResult.Rejected("Simulated mode — stops are managed by the local engine")
}
