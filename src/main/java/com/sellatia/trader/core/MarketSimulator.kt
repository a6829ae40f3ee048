package com.sellatia.trader.core

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * A fully-offline synthetic market.
 *
 * Each instrument's mid-price follows a Geometric-Brownian-Motion process with
 * a mean-reverting random-walk drift (so sentiment builds, persists and fades),
 * an intraday **seasonal volatility** clock (so time-of-day patterns exist),
 * and occasional fat-tail jumps.
 *
 * Time is virtual: [tick] advances one sub-bar and appends to in-memory candle
 * series.
 */
class MarketSimulator(
    private val instruments: List<Instrument> = Instruments.all,
    seed: Long = 20260804L,
    private val barMillis: Long = 60_000L,
    private val ticksPerBar: Int = 12,
    historyBars: Int = 260,
    startTime: Long = DEFAULT_EPOCH,
) {
    /**
     * Every draw comes from this one seeded source in a fixed order, so one seed reproduces the
     * whole history, and adding a draw shifts all later prices.
     */
    private val random = Random(seed)

    private class Book(
        val instrument: Instrument,
        var price: Double,
        var drift: Double,
        var sessionPhase: Double,
        val candles: ArrayList<Candle>,
        var sessionOpen: Double,
        var tickInBar: Int,
    )

    /**
     * Insertion order fixes which instrument consumes random draws first on each tick.
     */
    private val books = LinkedHashMap<String, Book>()

    /** Current virtual time (epoch ms). Starts in the past, advances with [tick]. */
    var now: Long = startTime
        private set

    init {
        for (ins in instruments) {
            books[ins.symbol] = Book(
                instrument = ins,
                price = ins.startPrice,
                drift = gaussian() * DRIFT_SD,
                sessionPhase = random.nextDouble(0.0, TWO_PI),
                candles = ArrayList(historyBars + 64),
                sessionOpen = ins.startPrice,
                tickInBar = 0,
            )
        }
        // Backfill history: generate the past so the UI opens with depth.
        now = startTime - historyBars * barMillis
        // Each tick advances barMillis / ticksPerBar, so backfill ends exactly at startTime: 260 ×
        // 12 ticks of 5,000 ms cover 15,600,000 ms.
        repeat(historyBars * ticksPerBar) { tick() }
        for (b in books.values) {
            // Change is then measured from the oldest backfilled bar rather than from startPrice.
            b.sessionOpen = b.candles.firstOrNull()?.open ?: b.instrument.startPrice
        }
    }

    fun instrumentsList(): List<Instrument> = instruments

    fun candles(symbol: String): List<Candle> = books[symbol]?.candles ?: emptyList()

    fun quote(symbol: String): MarketQuote? = books[symbol]?.let { buildQuote(it) }

    fun quotes(): Map<String, MarketQuote> = books.mapValues { buildQuote(it.value) }

    /** Advance the market by one sub-bar. */
    fun tick() {
        for (book in books.values) {
            stepPrice(book)
            appendTick(book)
        }
        // Integer division: 60,000 / 12 gives 5,000 ms per tick.
        now += barMillis / ticksPerBar
    }

    /** Advance the market by [bars] full bars. */
    fun tickBars(bars: Int) {
        repeat(bars * ticksPerBar) { tick() }
    }

    // ── internals ──────────────────────────────────────────────────────────

    private fun stepPrice(book: Book) {
        val ins = book.instrument
        val subDt = 1.0 / ticksPerBar

        // Drift: slow mean-reverting regime walk → sustained relative-strength regimes.
        book.drift += (-DRIFT_REVERSION * book.drift * subDt) +
            (sqrt(subDt) * DRIFT_SHOCK * gaussian())
        // Drift is added to a standard normal before scaling by volStep, so the cap limits the
        // bias to 0.35 step volatilities per tick.
        book.drift = book.drift.coerceIn(-DRIFT_CAP, DRIFT_CAP)

        // Seasonal clock: volatility ebbs and flows across the "session day".
        book.sessionPhase = (book.sessionPhase + TWO_PI / (ticksPerBar * BARS_PER_DAY)) % TWO_PI
        // Phase completes one cycle per ticksPerBar × 1440 ticks, one virtual day of one-minute
        // bars.
        val season = 0.7 + 0.6 * (0.5 + 0.5 * cos(book.sessionPhase)) // 0.7 .. 1.3

        val annualVol = ins.annualVolPct / 100.0 * season
        val dt = 1.0 / (ticksPerBar * BARS_PER_YEAR)        // fraction of a year
        val volStep = annualVol * sqrt(dt)

        // About one tick in 1,111 jumps, with a typical size of 20 normal steps.
        val jump = if (random.nextDouble() < JUMP_PROBABILITY) {
            gaussian() * volStep * JUMP_SIZE            // fat-tail shock
        } else 0.0

        val ret = (book.drift + gaussian()) * volStep + jump
        book.price *= exp(ret)

        // Guard rails — reset a non-finite or non-positive price.
        if (book.price.isInfinite() || book.price.isNaN() || book.price <= 0.0) {
            book.price = ins.startPrice
        }
    }

    private fun appendTick(book: Book) {
        val p = book.price
        // tickInBar counts ticks already in the current candle; with 12 ticks per bar, the 13th
        // tick opens a new candle.
        if (book.candles.isEmpty() || book.tickInBar >= ticksPerBar) {
            // start a new bar
            val c = Candle(now, p, p, p, p)
            book.candles.add(c)
            book.tickInBar = 1
        } else {
            val last = book.candles.size - 1
            val c = book.candles[last]
            book.candles[last] = c.copy(
                high = max(c.high, p),
                low = min(c.low, p),
                close = p,
            )
            book.tickInBar++
        }
        if (book.candles.size > MAX_CANDLES) {
            // The oldest candle is dropped to keep at most 600 per instrument.
            book.candles.removeAt(0)
        }
    }

    private fun buildQuote(book: Book): MarketQuote {
        val ins = book.instrument
        val spread = ins.spreadPips * ins.pipSize
        val half = spread / 2.0
        // Guards division by zero; a zero open yields 0% change.
        val change = if (book.sessionOpen > 0) (book.price - book.sessionOpen) / book.sessionOpen * 100.0 else 0.0
        return MarketQuote(
            symbol = ins.symbol,
            mid = book.price,
            bid = book.price - half,
            ask = book.price + half,
            spreadPips = ins.spreadPips,
            changePct = change,
            timestamp = now,
        )
    }

    /** Box–Muller standard normal. */
    private fun gaussian(): Double {
        var u = 0.0
        // u must stay above zero because ln(0) is negative infinity.
        while (u <= 1e-12) u = random.nextDouble()
        val v = random.nextDouble()
        return sqrt(-2.0 * ln(u)) * cos(TWO_PI * v)
    }

    companion object {
        /** Default start time (epoch ms), reached once the history has been backfilled. */
        const val DEFAULT_EPOCH = 1_775_000_000_000L

        private const val TWO_PI = 2.0 * Math.PI
        private const val MAX_CANDLES = 600
        private const val BARS_PER_DAY = 1440.0     // 1-minute bars per day
        private const val BARS_PER_YEAR = 372_000.0

        private const val DRIFT_SD = 0.08
        private const val DRIFT_SHOCK = 0.02          // slow regime walk → momentum regimes stick
        private const val DRIFT_REVERSION = 0.03
        private const val DRIFT_CAP = 0.35

        private const val JUMP_PROBABILITY = 0.0009   // per sub-bar tick
        private const val JUMP_SIZE = 20.0
    }
}
