package com.sellatia.trader.data

/**
 * Plain-language summaries of a plan's entitlements: benefit lines, key
 * label/value rows and the rows of the plan comparison table.
 */
object PlanHighlights {

    /** Up to five short benefit lines describing what a plan permits. */
    fun bullets(plan: SubscriptionPlan): List<String> {
        val e = plan.entitlements
        val out = mutableListOf<String>()

        val gold = e.goldPlan
        if (gold != null) {
            // Listed instruments win over the gold plan's own instrument; "Gold" appears only when
            // both are missing.
            val instrument = if (e.instrumentAccess.isEmpty()) gold.instrument ?: "Gold"
                else e.instrumentAccess.joinToString(" + ")
            out += "Trades $instrument on your own MT5"
            // Fixed-lot sizing text stands alone; any other sizing text gets a "Risk mode:"
            // prefix.
            out += if (gold.isFixedLot) gold.sizingText else "Risk mode: ${gold.sizingText}"
            if (gold.timeframes.isNotEmpty()) out += "Timeframes ${gold.timeframes.joinToString(" · ")}"

            val limits = listOfNotNull(
                e.maxTradesPerDay?.let { "up to $it trades a day" },
                gold.dailyLossStopPct?.let { "daily safety stop ${PlanFormat.percent(it)}" },
            )
            if (limits.isNotEmpty()) {
                // Both limits share one line, e.g. "up to 3 trades a day · daily safety stop …".
                // Either part may come first, so only the first letter is capitalised.
                out += limits.joinToString(" · ")
                    .replaceFirstChar { it.uppercase() }
            }
            gold.minAccountBalanceUsd?.let { out += "For accounts from ${PlanFormat.money(it, "USD")}" }
        } else {
            if (e.instrumentAccess.isNotEmpty()) {
                out += "Trades ${e.instrumentAccess.joinToString(" + ")} on your own MT5"
            }
            e.maxTradesPerDay?.let { out += "Up to $it trades a day" }
            e.maxRiskPerTradePct?.let { out += "Max risk ${PlanFormat.percent(it)} per trade" }
            e.automation?.let { out += "Automation: ${PlanFormat.words(it).lowercase()}" }
            e.supportLevel?.let { out += "${PlanFormat.words(it)} support" }
        }

        // Each branch adds at most five lines, so this cap only holds the five-line limit if more
        // lines are added later.
        return out.take(5)
    }

    /**
     * Key label/value rows for a plan: its markets, how many MT5 accounts it
     * allows and its autopilot. Rows without a value are left out.
     */
    fun essentials(plan: SubscriptionPlan): List<Pair<String, String>> {
        val e = plan.entitlements
        return listOfNotNull(
            (e.instrumentAccess.takeIf { it.isNotEmpty() }?.joinToString(" · ")
                ?: e.goldPlan?.instrument)?.let { "Markets" to it },
            e.maxMt5Accounts?.takeIf { it > 0 }?.let {
                "MT5 accounts" to if (it == 1) "1 account" else "Up to $it"
            },
            (when {
                // automatedExecution true wins over the automation label. False shows only when no
                // label is set.
                e.automatedExecution == true -> "Included"
                e.automation != null -> PlanFormat.words(e.automation)
                e.automatedExecution == false -> "Signals only"
                else -> null
            })?.let { "Autopilot" to it },
        )
    }

    /**
     * Rows for the side-by-side comparison: a label and how to render a plan's
     * value for it.
     *
     * The gold-specific rows (sizing, timeframes, daily stop, min balance) only
     * appear when at least one plan is a gold plan.
     */
    fun compareRows(plans: List<SubscriptionPlan>): List<Pair<String, (SubscriptionPlan) -> String>> {
        val hasGold = plans.any { it.isGold }
        val rows = mutableListOf<Pair<String, (SubscriptionPlan) -> String>>(
            "Price / month" to { p -> p.priceText },
            "Instruments" to { p ->
                p.entitlements.instrumentAccess.joinToString(" ").ifBlank { p.goldPlan?.instrument ?: "—" }
            },
            "Trades / day" to { p -> p.entitlements.maxTradesPerDay?.toString() ?: "—" },
            "Max risk / trade" to { p ->
                p.entitlements.maxRiskPerTradePct?.let { PlanFormat.percent(it) } ?: "—"
            },
        )
        if (hasGold) {
            rows += "Sizing" to { p ->
                p.goldPlan?.let { g -> if (g.isFixedLot) g.fixedLotSize?.let { "Fixed ${PlanFormat.number(it)} lot" } ?: "Fixed lot" else "% of balance" } ?: "—"
            }
            // Empty timeframes join to blank and show "—", the same as a non-gold plan.
            rows += "Timeframes" to { p -> p.goldPlan?.timeframes?.joinToString(" ")?.ifBlank { null } ?: "—" }
            rows += "Daily loss stop" to { p -> p.goldPlan?.dailyLossStopPct?.let { PlanFormat.percent(it) } ?: "—" }
            rows += "Min balance" to { p -> p.goldPlan?.minBalanceText ?: "—" }
        }
        rows += "Automation" to { p -> p.entitlements.automation?.let { PlanFormat.words(it) } ?: "—" }
        rows += "Support" to { p -> p.entitlements.supportLevel?.let { PlanFormat.words(it) } ?: "—" }
        return rows
    }
}
