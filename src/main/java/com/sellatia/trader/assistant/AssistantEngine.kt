/*
 * Turns a free-text chat message and an AssistantContext snapshot into an AssistantReply. reply
 * trims and lowercases the message, then tries the command matchers, the glossary and a pair
 * lookup in a fixed order, and only then falls back to keyword intents. Every responder reads
 * signals, positions, account, stats and config from that one snapshot, formats the text through
 * Fmt, Money and the rupees helper, and attaches follow-up suggestions. Commands change nothing
 * themselves: they return an AssistantAction (switch package, set autopilot, close all, take a
 * trade) for the caller to carry out. The keyword lists and glossary are fixed data and no
 * randomness is used.
 */
package com.sellatia.trader.assistant

import com.sellatia.trader.core.AgentPackage
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Instrument
import com.sellatia.trader.core.Money
import com.sellatia.trader.core.SignalAction
import kotlin.math.abs

/**
 * The trading assistant. Deterministic, intent-based, and grounded only in the
 * [AssistantContext] snapshot it is handed: the message is matched against
 * keyword lists and the answer is built from that snapshot.
 */
object AssistantEngine {

    // ---- intent vocabulary -------------------------------------------------

    private val GREETING = listOf("hello", "hi ", "hey", "namaste", "salaam", "good morning", "good evening")
    /**
     * HELP uses a plain substring test, so "madad" or "kaise" anywhere in the message selects
     * help, even inside a longer word, as long as no earlier check in reply claimed the message
     * first.
     */
    private val HELP = listOf("help", "what can you do", "how do you work", "madad", "kaise")
    /**
     * These are substring keys, so "signals" or "ideas" also match. Because this list is tested
     * before POSITIONS and ACCOUNT, "suggest a position" gets the trade idea rather than the
     * position list.
     */
    private val BEST_IDEA = listOf(
        "what should i trade", "what to trade", "best trade", "best pair", "opportunity",
        "setup", "anything good", "suggest", "recommend", "idea", "signal", "kya lu",
        "kya loon", "konsa", "kaunsa", "trade karu"
    )
    /**
     * ACCOUNT is tested second to last in reply. "profit factor" therefore reaches the performance
     * view first, even though "profit" is listed here.
     */
    private val ACCOUNT = listOf("balance", "equity", "account", "how am i doing", "my pnl",
        "p&l", "profit", "loss", "paisa", "kitna hua", "kitne")
    /**
     * "position" is also a substring of "position size". reply excludes that phrase explicitly, so
     * it falls through to RISK instead.
     */
    private val POSITIONS = listOf("position", "my trades", "open trade", "holding", "what am i in", "chal raha", "kya khula")
    private val PERFORMANCE = listOf("performance", "win rate", "winrate", "statistics", "stats",
        "results", "track record", "profit factor", "expectancy", "how is the strategy")
    /**
     * "drawdown limit" lands on the risk explainer. A bare "drawdown" with no question word
     * matches none of these intent lists and ends in the fallback.
     */
    private val RISK = listOf("risk", "lot size", "position size", "leverage", "margin",
        "how much am i risking", "kitna risk", "drawdown limit")
    /**
     * WHY is checked after every other intent. "why is my balance down" therefore gets the account
     * view, because "balance" matches ACCOUNT first.
     */
    private val WHY = listOf("why", "reason", "justify", "kyun", "kyu")
    /**
     * These verbs are the second gate in matchPackageCommand: a package keyword alone never
     * switches. The trailing spaces in "go ", "set " and "turn " require a following word, so
     * "good" does not count as "go ". "mode" appears both here and inside "safe mode", so "safe
     * mode" alone passes both gates.
     */
    private val CHANGE_VERBS = listOf("go ", "switch", "set ", "change", "make it", "put me", "mode", "kar do", "kar de", "play it", "turn ")

    /** Common nicknames for pairs → instrument symbol. */
    private val ALIASES = listOf(
        "euro" to "EURUSD", "fiber" to "EURUSD", "cable" to "GBPUSD", "sterling" to "GBPUSD",
        "pound" to "GBPUSD", "yen" to "USDJPY", "aussie" to "AUDUSD", "kiwi" to "NZDUSD",
        "loonie" to "USDCAD", "swissy" to "USDCHF", "franc" to "USDCHF", "gold" to "XAUUSD",
        "sona" to "XAUUSD", "xau" to "XAUUSD"
    )

    // ---- knowledge base ----------------------------------------------------

    private val GLOSSARY: Map<String, String> = linkedMapOf(
        "atr" to "**ATR** (Average True Range) is how far a pair typically moves in one bar. I use it to place stops: a stop set at a multiple of ATR is wide enough that ordinary noise won't take you out, and it automatically widens when the market gets violent and tightens when it calms down.",
        "pip" to "A **pip** is the standard price increment — 0.0001 on most pairs, 0.01 on yen pairs. On one standard lot of a USD-quoted pair, a pip is worth about $10. That's how a price move turns into money.",
        "r multiple" to "**R** is your risk on the trade, expressed as one unit. If your stop is 50 pips away and you sized it to lose $100 there, then 1R = $100. Making 2R means you made $200. Thinking in R instead of dollars lets you compare trades of different sizes fairly.",
        "2r" to "**R** is one unit of the risk you took. 2R means you made twice what you would have lost if the stop had hit. It's the cleanest way to compare trades of different sizes.",
        "drawdown" to "**Drawdown** is how far your equity has fallen from its highest point. It matters more than return: a 50% drawdown needs a 100% gain just to get back to even.",
        "profit factor" to "**Profit factor** is gross profit divided by gross loss. Above 1.0 means the winners pay for the losers. Below 1.0 means the system is losing money regardless of win rate.",
        "expectancy" to "**Expectancy** is the average R you make per trade. Positive expectancy is the only thing that matters long term — a 30% win rate with 3R winners beats a 70% win rate with 0.3R winners.",
        "spread" to "The **spread** is the gap between the bid and the ask — what the venue charges you to get in. You start every trade slightly down by that amount, which is why I refuse setups where the spread eats too much of the target.",
        "leverage" to "**Leverage** lets you control a large position with a small deposit. It multiplies both sides: 1:500 means a 0.2% move against you wipes out your margin. It does not change how much I risk per trade — that's set by your risk config — but it does cap how big a position the account can carry.",
        "lot" to "A **lot** is 100,000 units of the base currency. 0.10 lots on EUR/USD means roughly $1 per pip. I never pick a lot size directly — I work out where the stop belongs, then size the position so that distance costs exactly your risk budget.",
        "stop" to "A **stop loss** is the price where the idea is proven wrong and I get out. It's decided before entry, from volatility, and it's what determines the position size — not the other way round.",
        "take profit" to "A **take profit** is where I book the trade. I set it as a multiple of the stop distance, so the reward is always a known multiple of the risk.",
        "rsi" to "**RSI** measures how much of recent movement has been up versus down, on a 0-100 scale. Above 70 is stretched high, below 30 stretched low. I use it as one vote out of six, never on its own — a strong trend can sit above 70 for a long time.",
        "macd" to "**MACD** compares a fast and a slow moving average. The histogram shows whether momentum is building or fading. I care mostly about whether it's expanding, not its raw level.",
        "adx" to "**ADX** measures trend strength without saying which direction. Above about 25 the market is trending and I lean on trend models; below that it's chopping and I lean on mean-reversion models instead.",
        "bollinger" to "**Bollinger Bands** sit two standard deviations either side of a moving average. Price pinned to a band means the move is stretched relative to its recent range.",
        "slippage" to "**Slippage** is the difference between the price you asked for and the price you got. It shows up when the market gaps through your stop — the fill is worse than the level, which is exactly how I model it rather than pretending stops always fill perfectly.",
        "margin call" to "A **margin call** is when your equity falls too far below the margin your open positions require, and the venue force-closes them. It's what over-leverage actually looks like when it goes wrong."
    )

    // ---- entry points ------------------------------------------------------

    fun greeting(): AssistantReply = AssistantReply(
        text = buildString {
            appendLine("I'm the KAVIX AI assistant. I watch the market, size trades against your risk settings, and explain every call I make.")
            appendLine()
            // Each quoted example maps to a path in reply: the pair lookup, BEST_IDEA, ACCOUNT,
            // and glossaryFor.
            append("Ask me things like \"what do you think about EUR/USD\", \"what should I trade\", \"how am I doing\", or \"explain ATR\".")
        },
        suggestions = listOf("What should I trade?", "How am I doing?", "Explain my risk")
    )

    /**
     * The order of checks is the contract: the first non-null result wins. Action-producing
     * matchers come first, then the glossary, then a named pair, then intents in the order of the
     * when. Example: "take the gold trade" is caught by matchTakeTrade through the "gold" alias
     * and never reaches pairView, while "gold" on its own reaches pairView.
     */
    fun reply(message: String, context: AssistantContext): AssistantReply {
        // All keyword lists, glossary keys and aliases are lowercase, so lowercasing here is what
        // lets "EUR/USD" or "Go Aggressive" match. Trimming turns a whitespace-only message into
        // the empty case below.
        val text = message.trim().lowercase()
        if (text.isEmpty()) return help()

        // Only the text is consulted here. A reply comes back only when the text holds both a
        // package keyword and a change verb.
        matchPackageCommand(text)?.let { return it }
        matchRunCommand(text, context)?.let { return it }
        matchCloseAll(text, context)?.let { return it }
        // This returns null when no pair can be found in the text, so "buy something" carries on
        // down the chain and is handled as an ordinary message.
        matchTakeTrade(text, context)?.let { return it }
        // Runs before the pair lookup. "explain the spread on gold" gives the spread entry, not
        // the gold view, because glossaryFor answers first.
        glossaryFor(text)?.let { return it }

        // Any message naming a pair that no matcher claimed gets that pair's view, whatever else
        // the message says.
        val symbol = symbolIn(text, context.instruments)
        if (symbol != null) return pairView(symbol, context)

        return when {
            // Greeting keys use the word-start test, so "hey" does not fire inside "they". Every
            // other intent here uses plain substrings.
            containsAnyWordStart(text, GREETING) -> greeting()
            containsAny(text, HELP) -> help()
            containsAny(text, BEST_IDEA) -> bestIdea(context)
            containsAny(text, POSITIONS) && !text.contains("position size") -> positions(context)
            // PERFORMANCE sits before RISK and ACCOUNT, which is what sends "profit factor" to
            // performance rather than to account.
            containsAny(text, PERFORMANCE) -> performance(context)
            containsAny(text, RISK) -> riskExplainer(context)
            containsAny(text, ACCOUNT) -> account(context)
            containsAny(text, WHY) -> whyExplainer(context)
            else -> fallback(context)
        }
    }

    // ---- responders --------------------------------------------------------

    private fun help(): AssistantReply = AssistantReply(
        text = buildString {
            appendLine("Here is what I can do:")
            appendLine()
            appendLine("• **Market read** — name any pair (\"EUR/USD\", \"gold\", \"cable\") and I'll give you my current view, conviction, and the levels.")
            appendLine("• **Pick a trade** — \"what should I trade?\" and I'll rank what I'm seeing.")
            appendLine("• **Your account** — balance, open risk, today's P&L, win rate, drawdown.")
            appendLine("• **Change the mandate** — \"go aggressive\", \"play it safe\".")
            appendLine("• **Run the desk** — \"start trading\", \"stop\", \"close everything\".")
            append("• **Explain anything** — \"what is ATR\", \"what does 2R mean\", \"explain leverage\".")
        },
        suggestions = listOf("What should I trade?", "How am I doing?", "Start trading")
    )

    /**
     * Takes the first signal and the first position whose symbol equals the instrument's. With no
     * signal there is no view at all. Otherwise the reply is either the HOLD explanation or the
     * directional breakdown, followed by an optional note about a held position and the
     * suggestions.
     */
    private fun pairView(instrument: Instrument, context: AssistantContext): AssistantReply {
        val signal = context.signals.firstOrNull { it.symbol == instrument.symbol }
        val position = context.positions.firstOrNull { it.position.symbol == instrument.symbol }

        if (signal == null) {
            return AssistantReply(
                "I don't have a settled read on ${instrument.display} yet — the models need a bit more price history before I'll commit to a view.",
                listOf("What should I trade?", "How am I doing?")
            )
        }

        val sb = StringBuilder()
        if (signal.action == SignalAction.HOLD) {
            // netScore is printed raw with two decimals, and the sentence describes it as a
            // consensus on a -1 to +1 scale.
            sb.appendLine("I'm flat on ${instrument.display}. The six models don't agree enough to justify risk — consensus is ${Fmt.decimals(signal.netScore, 2)} on a -1 to +1 scale, which is close to the middle.")
            sb.appendLine()
            sb.append("Market is ${signal.regime.label.lowercase()}: ${signal.regime.description}.")
        } else {
            val side = if (signal.action == SignalAction.BUY) "long" else "short"
            // agreement is treated as a fraction and scaled by 100. For example, 0.67 prints as
            // 67% of models on the same side.
            sb.appendLine("I'm $side ${instrument.display} at ${Fmt.decimals(signal.confidence, 0)}% conviction, with ${Fmt.decimals(signal.agreement * 100, 0)}% of the models on the same side.")
            sb.appendLine()
            sb.appendLine("**Entry** ${instrument.formatPrice(signal.entry)}")
            sb.appendLine("**Stop** ${instrument.formatPrice(signal.stopLoss)} — ${Fmt.decimals(signal.stopPips, 1)} pips")
            sb.appendLine("**Target** ${instrument.formatPrice(signal.takeProfit)} — ${Fmt.decimals(signal.targetPips, 1)} pips, ${Fmt.decimals(signal.riskReward, 1)}R")
            sb.appendLine()
            // The vote with the largest weighted score, whichever side it is on.
            val lead = signal.votes.maxByOrNull { abs(it.score * it.weight) }
            // lead is null only when the signal has no votes. In that case the "Driving it" line
            // is simply left out.
            if (lead != null) {
                sb.appendLine("Driving it: ${lead.name.lowercase()} — ${lead.note.lowercase()}.")
            }
            // The strongest vote pointing the opposite way to the signal.
            val against = if (signal.action == SignalAction.BUY)
                // The opposing vote is picked by raw score, not the weighted score used for lead,
                // and only votes beyond the ±0.15 threshold count. Example for a BUY with scores
                // -0.2, -0.5 and 0.4: the filter keeps -0.2 and -0.5, and minByOrNull picks -0.5.
                signal.votes.filter { it.score < -0.15 }.minByOrNull { it.score }
            else
                signal.votes.filter { it.score > 0.15 }.maxByOrNull { it.score }
            sb.append(
                if (against != null) "Against it: ${against.name.lowercase()} — ${against.note.lowercase()}."
                else "Nothing in the ensemble is arguing the other side right now."
            )
            // The floor note appears only for directional signals. The comparison is strict, so a
            // confidence exactly at minConfidence gets no note.
            if (signal.confidence < context.config.minConfidence) {
                sb.appendLine()
                sb.appendLine()
                sb.append("Note: this is below the ${Fmt.decimals(context.config.minConfidence, 0)}% floor for ${context.config.displayName}, so the autopilot will skip it. You can still take it yourself.")
            }
        }

        // Appended after either branch, so a HOLD view still reports an existing holding in that
        // pair.
        if (position != null) {
            sb.appendLine()
            sb.appendLine()
            sb.append("You're already holding this one: ${position.position.direction.label} ${Fmt.decimals(position.position.lots, 2)} lots, currently ${rupees(position.pnlUsd, context, signed = true)} (${Fmt.decimals(position.rMultiple, 2)}R).")
        }

        val suggestions = buildList {
            // The take-trade suggestion is offered only for a directional signal with nothing held
            // in the pair. These are the same conditions under which matchTakeTrade would produce
            // a TakeTrade action rather than a refusal.
            if (signal.action != SignalAction.HOLD && position == null) add("Take the ${instrument.display} trade")
            add("Why that stop?")
            add("What should I trade?")
        }
        return AssistantReply(sb.toString(), suggestions)
    }

    private fun bestIdea(context: AssistantContext): AssistantReply {
        // Keeps only BUY or SELL signals, highest confidence first. Ties keep their original order
        // in context.signals, because sortedByDescending is stable.
        val best = context.signals.filter { it.action != SignalAction.HOLD }.sortedByDescending { it.confidence }
        if (best.isEmpty()) {
            return AssistantReply(
                "Nothing worth risking money on right now — every pair I follow is in a regime where the models disagree. Sitting out is a position too. I'll keep watching.",
                listOf("How am I doing?", "Explain my risk")
            )
        }
        val top = best.first()
        // first throws NoSuchElementException if the top signal's symbol is missing from
        // context.instruments. So this relies on every signal belonging to a listed instrument.
        val instrument = context.instruments.first { it.symbol == top.symbol }
        // Uses >=, so a confidence equal to the floor counts as tradable and gets no autopilot
        // warning. This matches the strict < test in pairView.
        val tradable = top.confidence >= context.config.minConfidence
        val sb = StringBuilder()
        sb.appendLine("Best read I have is **${if (top.action == SignalAction.BUY) "long" else "short"} ${top.display}** at ${Fmt.decimals(top.confidence, 0)}% conviction.")
        sb.appendLine()
        sb.appendLine("Stop ${instrument.formatPrice(top.stopLoss)} (${Fmt.decimals(top.stopPips, 1)}p), target ${instrument.formatPrice(top.takeProfit)} (${Fmt.decimals(top.targetPips, 1)}p) — ${Fmt.decimals(top.riskReward, 1)} to 1.")
        // An empty rationale list prints an empty string after the regime sentence instead of
        // failing.
        sb.appendLine("Market is ${top.regime.label.lowercase()}. ${top.rationale.firstOrNull() ?: ""}")
        if (!tradable) {
            sb.appendLine()
            sb.append("It's under the ${Fmt.decimals(context.config.minConfidence, 0)}% floor for ${context.config.displayName}, so the autopilot won't take it on its own.")
        }
        if (best.size > 1) {
            // Lists up to two runners-up after the top pick. With four directional signals the
            // second and third are named; with two, only the second.
            val others = best.drop(1).take(2).joinToString(", ") {
                "${it.display} ${it.action.name.lowercase()} ${Fmt.decimals(it.confidence, 0)}%"
            }
            sb.appendLine()
            sb.appendLine()
            sb.append("Also on the radar: $others.")
        }
        // The "Take the … trade" suggestion is built from top.display. If sent back, it goes
        // through matchTakeTrade, which finds the pair with symbolIn.
        return AssistantReply(sb.toString(), listOf("Take the ${top.display} trade", "Why?", "How am I doing?"))
    }

    private fun account(context: AssistantContext): AssistantReply {
        val a = context.account
        // The word follows the sign of dayPnl only; exactly zero reads as flat.
        val trend = when {
            a.dayPnl > 0 -> "up"
            a.dayPnl < 0 -> "down"
            else -> "flat"
        }
        val sb = StringBuilder()
        sb.appendLine("Equity **${rupees(a.equity, context)}**, $trend ${rupees(a.dayPnl, context, signed = true)} (${Fmt.signedPct(a.dayPnlPct)}) on the session.")
        sb.appendLine()
        sb.appendLine("Balance ${rupees(a.balance, context)}")
        sb.appendLine("Open P&L ${rupees(a.floatingPnl, context, signed = true)} across ${a.openPositions} position(s)")
        sb.appendLine("Free margin ${rupees(a.freeMargin, context)} of ${rupees(a.equity, context)}")
        sb.append("Drawdown from peak ${Fmt.pct(a.drawdownPct, 1)}")
        // When a halt reason is set, it is appended after the figures so the numbers are still
        // shown.
        if (context.haltReason != null) {
            sb.appendLine()
            sb.appendLine()
            sb.append("\u26a0\ufe0e I've stood down: ${context.haltReason}")
        }
        return AssistantReply(sb.toString(), listOf("Show my trades", "How is the strategy doing?", "Explain my risk"))
    }

    private fun positions(context: AssistantContext): AssistantReply {
        // The empty case has two wordings, chosen by whether the autopilot is currently running.
        if (context.positions.isEmpty()) {
            return AssistantReply(
                text = buildString {
                    append("You're flat — nothing open. ")
                    if (context.autoTradeRunning)
                        append("The autopilot is on and scanning; it'll take something when a signal clears ${Fmt.decimals(context.config.minConfidence,0)}% conviction.")
                    else
                        append("The autopilot is off, so I'm only watching. Say \"start trading\" when you want me working.")
                },
                suggestions = listOf("What should I trade?", "Start trading")
            )
        }
        val sb = StringBuilder("You have ${context.positions.size} position(s) open:\n\n")
        context.positions.forEach { p ->
            sb.appendLine("• **${p.position.display}** ${p.position.direction.label} ${Fmt.decimals(p.position.lots, 2)} lots — ${rupees(p.pnlUsd, context, signed = true)} (${Fmt.pips(p.pips)}p, ${Fmt.decimals(p.rMultiple, 2)}R)")
        }
        // Sums each position's riskUsd, the loss if every stop fills at its level.
        val totalRisk = context.positions.sumOf { it.position.riskUsd }
        sb.appendLine()
        // Both values are USD, so the percentage is unaffected by the rupee conversion used for
        // display. Example: 150 at risk on 10,000 equity prints 1.5%.
        sb.append("Total risk on the table if every stop hits: ${rupees(totalRisk, context)} (${Fmt.pct(totalRisk / context.account.equity * 100, 1)} of equity).")
        return AssistantReply(sb.toString(), listOf("Close everything", "How am I doing?"))
    }

    private fun performance(context: AssistantContext): AssistantReply {
        val s = context.stats
        // With no closed trades the stats are not printed at all, so a zero-trade sample never
        // reaches the formatting below.
        if (s.trades == 0) {
            return AssistantReply(
                "No closed trades yet, so there's nothing honest I can say about performance. Numbers only start meaning something after a few dozen trades.",
                listOf("Start trading", "What should I trade?")
            )
        }
        val sb = StringBuilder()
        sb.appendLine("Across ${s.trades} closed trades:")
        sb.appendLine()
        sb.appendLine("Net ${rupees(s.netPnl, context, signed = true)} · ${Fmt.pips(s.totalPips)} pips")
        sb.appendLine("Win rate ${Fmt.pct(s.winRatePct, 0)} (${s.wins}W / ${s.losses}L)")
        // An infinite profit factor cannot go through Fmt.decimals meaningfully, so it is printed
        // as the ∞ symbol.
        sb.appendLine("Profit factor ${if (s.profitFactor.isInfinite()) "∞" else Fmt.decimals(s.profitFactor, 2)}")
        sb.appendLine("Expectancy ${Fmt.decimals(s.expectancyR, 2)}R per trade")
        sb.appendLine("Max drawdown ${Fmt.pct(s.maxDrawdownPct, 1)}")
        sb.appendLine()
        // Thresholds are strict. Example: an expectancy of 0.10 reads as marginal, exactly 0.15 is
        // still marginal, and 0.0 or below reads as negative.
        sb.append(when {
            s.expectancyR > 0.15 -> "Expectancy is positive — the edge is showing up in the results."
            s.expectancyR > 0.0 -> "Marginally positive. Too early to call it an edge."
            else -> "Expectancy is negative over this sample. Either the sample is small or the current mandate is too aggressive for these conditions."
        })
        return AssistantReply(sb.toString(), listOf("Explain my risk", "Play it safe", "Show my trades"))
    }

    /**
     * Only config is read here. The *Inr fields go straight to Money.rupees, unlike USD amounts
     * elsewhere, which pass through rupees and Money.inr first.
     */
    private fun riskExplainer(context: AssistantContext): AssistantReply {
        val c = context.config
        val sb = StringBuilder()
        sb.appendLine("You're on **${c.displayName}** — ${c.pkg.idealTrader.lowercase()}.")
        sb.appendLine()
        sb.appendLine("Every trade risks ${Fmt.pct(c.riskPerTradePct, 1)} of your allocated capital, which is ${Money.rupees(c.riskPerTradeInr)}. I size the position so that if the stop hits, that is exactly what you lose — the stop distance sets the lot size, not the other way round.")
        sb.appendLine()
        sb.appendLine("Daily budget ${Money.rupees(c.dailyBudgetInr)} (${Fmt.pct(c.maxDailyLossPct, 0)}).")
        sb.appendLine("Weekly budget ${Money.rupees(c.weeklyBudgetInr)} (${Fmt.pct(c.maxWeeklyLossPct, 0)}).")
        sb.appendLine("Up to ${c.maxOpenPositions} positions at once, ${c.maxTradesPerDay} trades per day.")
        sb.appendLine("I only act above ${Fmt.decimals(c.minConfidence, 0)}% conviction.")
        sb.appendLine("Execution behaviour: ${c.behaviour.label.lowercase()} — ${c.behaviour.note.lowercase()}.")
        sb.appendLine()
        sb.append("In plain terms: about ${c.lossesToDailyBudget} losing trades in a row and I am stood down for the day.")
        // These suggestions route back through matchPackageCommand. "switch to ai guard" matches
        // the keyword "guard" and the verb "switch".
        return AssistantReply(sb.toString(), listOf("Switch to AI Guard", "Switch to AI Active", "How am I doing?"))
    }

    private fun whyExplainer(context: AssistantContext): AssistantReply {
        // Only the first position in context.positions is explained; any others are not mentioned.
        val position = context.positions.firstOrNull()
        if (position != null) {
            return AssistantReply(
                buildString {
                    appendLine("Most recent reasoning on ${position.position.display}:")
                    appendLine()
                    append(position.position.openReason)
                    appendLine()
                    appendLine()
                    append("The stop sits where it does because it's a multiple of current ATR — wide enough that ordinary noise doesn't take you out, and the lot size is then set so that distance costs exactly your risk budget.")
                },
                listOf("Explain ATR", "Explain my risk")
            )
        }
        // With nothing open, the highest-confidence directional signal is explained instead, its
        // rationale printed as one bullet per entry.
        val top = context.signals.filter { it.action != SignalAction.HOLD }.maxByOrNull { it.confidence }
        if (top != null) {
            return AssistantReply(
                "Nothing open to explain, but here's my current thinking on ${top.display}:\n\n" +
                    top.rationale.joinToString("\n") { "• $it" },
                listOf("Take the ${top.display} trade", "What should I trade?")
            )
        }
        // Reached only when there is no position and every signal is HOLD, or there are no
        // signals.
        return AssistantReply("Nothing open and no strong read right now, so there's nothing to justify.", listOf("How am I doing?"))
    }

    private fun fallback(context: AssistantContext): AssistantReply = AssistantReply(
        text = buildString {
            appendLine("I didn't catch that. I'm a trading assistant, so I'm best at market reads, your account, and risk.")
            appendLine()
            // The glossary term offered depends on whether any trades have closed: profit factor
            // if so, ATR otherwise.
            append("Try naming a pair, or ask \"what should I trade\", \"how am I doing\", or \"explain ${if (context.stats.trades > 0) "profit factor" else "ATR"}\".")
        },
        suggestions = listOf("What should I trade?", "How am I doing?", "What can you do?")
    )

    // ---- command matchers --------------------------------------------------

    private fun matchPackageCommand(text: String): AssistantReply? {
        // Lists are tried in order and the first hit wins, so a message naming two packages picks
        // the earlier one. Example: "switch from aggressive to safe mode" matches "safe mode" and
        // becomes AI_GUARD.
        val pkg = when {
            containsAny(text, listOf("guard", "play it safe", "safe mode", "conservative", "kam risk", "safe kar")) -> AgentPackage.AI_GUARD
            containsAny(text, listOf("daily trader", "balanced", "normal", "medium", "default", "regular")) -> AgentPackage.AI_DAILY_TRADER
            containsAny(text, listOf("active", "aggressive", "aggresive", "high activity", "zyada risk", "tez")) -> AgentPackage.AI_ACTIVE
            containsAny(text, listOf("custom", "configure", "my own", "khud")) -> AgentPackage.AI_CUSTOM
            else -> null
        } ?: return null
        // Without a change verb the keyword is ignored, and reply continues to its other checks.
        if (!containsAny(text, CHANGE_VERBS)) return null

        // Only the reply text differs for packages needing extended confirmation; the
        // SwitchPackage action is the same.
        val extended = if (pkg.needsExtendedConfirmation)
            "\n\nThis package needs the extended confirmation — I'll show you the maximum loss per trade, per day, and a drawdown scenario in rupees before it activates."
        else ""
        return AssistantReply(
            text = "Switching to **${pkg.displayName}** — ${Fmt.decimals(pkg.minRiskPct, 1)}%–${Fmt.decimals(pkg.maxRiskPct, 1)}% per trade, ${pkg.tradeFrequencyLabel.lowercase()}, up to ${pkg.defaultMaxOpenPositions} open positions.$extended",
            suggestions = listOf("Explain my risk", "What should I trade?"),
            action = AssistantAction.SwitchPackage(pkg)
        )
    }

    private fun matchRunCommand(text: String, context: AssistantContext): AssistantReply? {
        // Word-start matching lets "turn on" match at a word boundary but not inside a longer
        // word.
        val start = containsAnyWordStart(text, listOf("start trading", "start the bot", "start bot", "turn on", "switch on", "chalu kar", "shuru kar", "go live", "autopilot on"))
        // A bare "stop" must be the whole message, so "stop loss" does not halt the autopilot. The
        // lookbehind also keeps "rok" from matching inside "broke".
        val stop = text == "stop" || containsAnyWordStart(text, listOf("stop trading", "stop the bot", "stop bot", "turn off", "switch off", "band kar", "pause", "autopilot off", "rok"))

        // start is tested first, so a message matching both start and stop phrases starts the
        // autopilot.
        return when {
            // While halted, the reply explains why and carries no action, so the autopilot is not
            // switched on.
            start -> AssistantReply(
                if (context.haltReason != null)
                    "I can't start — ${context.haltReason}. The session has to roll over, or you reset the account."
                else
                    "Autopilot on. I'm scanning ${context.instruments.size} pairs and will act above ${Fmt.decimals(context.config.minConfidence, 0)}% conviction on ${context.config.displayName}, up to ${context.config.maxOpenPositions} positions.",
                suggestions = listOf("How am I doing?", "Show my trades"),
                action = if (context.haltReason == null) AssistantAction.SetAutoTrade(true) else null
            )
            stop -> AssistantReply(
                "Autopilot off. I won't open anything new, but I'll keep managing the ${context.positions.size} position(s) you already have — stops and targets stay live.",
                suggestions = listOf("Close everything", "How am I doing?"),
                action = AssistantAction.SetAutoTrade(false)
            )
            else -> null
        }
    }

    private fun matchCloseAll(text: String, context: AssistantContext): AssistantReply? {
        if (!containsAny(text, listOf("close everything", "close all", "flatten", "sab band", "exit all", "square off"))) return null
        // With nothing open there is no CloseAll action, only the message.
        if (context.positions.isEmpty())
            return AssistantReply("Nothing to close — you're already flat.", listOf("What should I trade?"))
        // The amount quoted is the sum of the snapshot's floating P&L for all positions at the
        // moment of the reply.
        val total = context.positions.sumOf { it.pnlUsd }
        return AssistantReply(
            "Closing all ${context.positions.size} position(s) at market. That books ${rupees(total, context, signed = true)} right now.",
            suggestions = listOf("How am I doing?", "What should I trade?"),
            action = AssistantAction.CloseAll(true)
        )
    }

    private fun matchTakeTrade(text: String, context: AssistantContext): AssistantReply? {
        // The trailing spaces in "buy ", "sell " and "enter " require a following word, so "buyer"
        // or "entered" do not match.
        if (!containsAny(text, listOf("take the", "take it", "buy ", "sell ", "enter ", "place the", "le lo", "kharid", "bech"))) return null
        // With no pair named, this returns null rather than refusing, so the message is still
        // handled by the later checks.
        val instrument = symbolIn(text, context.instruments) ?: return null
        val signal = context.signals.firstOrNull { it.symbol == instrument.symbol }
        // No read, a HOLD signal or an existing position in the pair each give a refusal with no
        // action attached.
        if (signal == null) return AssistantReply("I have no read on ${instrument.display} yet, so I won't place anything.")
        if (signal.action == SignalAction.HOLD)
            return AssistantReply("I won't take ${instrument.display} — the models are split and there's no directional edge to pay for the spread.", listOf("What should I trade?"))
        if (context.positions.any { it.position.symbol == instrument.symbol })
            return AssistantReply("You're already holding ${instrument.display}. I keep it to one position per pair so the risk stays countable.", listOf("Show my trades"))
        // The action carries only the instrument symbol. The stop, target and risk percentage
        // shown come from the current signal and config.
        return AssistantReply(
            "Placing ${signal.action.name} ${instrument.display}, stop ${instrument.formatPrice(signal.stopLoss)}, target ${instrument.formatPrice(signal.takeProfit)}. Sized to risk ${Fmt.pct(context.config.riskPerTradePct, 1)} of equity.",
            suggestions = listOf("Show my trades", "What should I trade?"),
            action = AssistantAction.TakeTrade(instrument.symbol)
        )
    }

    private fun glossaryFor(text: String): AssistantReply? {
        if (!containsAny(text, listOf("what is", "what's", "whats", "explain", "meaning", "mean", "define", "matlab", "kya hota"))) return null
        // GLOSSARY is a linkedMapOf, so keys are tried in insertion order and the first substring
        // hit wins. Example: "explain lot size and stop" returns the lot entry because "lot" is
        // listed before "stop".
        val key = GLOSSARY.keys.firstOrNull { text.contains(it) } ?: return null
        // getValue cannot miss here because the key was taken from the map's own key set.
        return AssistantReply(GLOSSARY.getValue(key), listOf("Explain my risk", "What should I trade?"))
    }

    // ---- helpers -----------------------------------------------------------

    private fun rupees(usd: Double, context: AssistantContext, signed: Boolean = false): String {
        // Every USD amount shown to the user passes through here, using the snapshot's usdInr
        // rate. signed chooses between Money.signedRupees and Money.rupees.
        val inr = Money.inr(usd, context.config.usdInr)
        return if (signed) Money.signedRupees(inr) else Money.rupees(inr)
    }

    private fun symbolIn(text: String, instruments: List<Instrument>): Instrument? {
        // Removing "/", "-" and spaces makes "eur/usd", "eur-usd" and "eur usd" all become
        // "eurusd", compared against each lowercased symbol. The first instrument in the list
        // whose symbol appears wins.
        val squashed = text.replace("/", "").replace("-", "").replace(" ", "")
        instruments.firstOrNull { squashed.contains(it.symbol.lowercase()) }?.let { return it }
        // Aliases are tried only when no symbol matched, in list order, using word-start on the
        // unsquashed text. An alias resolves only if its symbol is among the given instruments;
        // otherwise the next alias is tried.
        for ((alias, symbol) in ALIASES) {
            if (containsAnyWordStart(text, listOf(alias))) instruments.firstOrNull { it.symbol == symbol }?.let { return it }
        }
        return null
    }

    /**
     * Plain substring test, so a key can match inside a longer word. Only the greeting,
     * run-command and alias checks use the word-start variant below.
     */
    private fun containsAny(text: String, keys: List<String>) = keys.any { text.contains(it) }

    /** Like [containsAny], but a key only matches where it is not preceded by a letter. */
    private fun containsAnyWordStart(text: String, keys: List<String>) = keys.any { key ->
        Regex("(?<![a-z])" + Regex.escape(key)).containsMatchIn(text)
    }
}
