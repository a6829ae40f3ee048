package com.sellatia.trader.core

/**
 * The quick-start wizard. It turns setup into a short sequence of steps:
 *
 *   Sign up  ->  choose a plan  ->  connect MT5  ->  set risk  ->  arm Autopilot  ->  done
 *
 * The rules worth pinning down, in plain words:
 *   - After signing up you land on the plan step.
 *   - "Plan and subscription" comes BEFORE connecting MT5. You choose a plan (it defaults
 *     to the most popular, Gold intraday), then press Next, which sends the request.
 *     Nothing is charged inside the app.
 */
object SetupWizard {

    // ---- anchors -------------------------------------------------------------

    // The plan pre-selected on the plan step, so the customer only has to confirm it.
    const val DEFAULT_PLAN_CODE = "GOLD_INTRADAY"

    // Suggested risk defaults the wizard offers.
    const val DEFAULT_RISK_PER_TRADE_PCT  = 1.0
    const val DEFAULT_MIN_REWARD_RISK     = 2.0
    /**
     * The RISK step instruction states 1% and 3% as literal text, so update it when these values
     * change.
     */
    const val DEFAULT_DAILY_LOSS_PCT      = 3.0

    // A short list of common brokers shown at the top of the broker picker, in this order.
    val COMMON_BROKERS = listOf(
        "Exness", "XM", "IC Markets", "FBS", "Pepperstone",
        "OctaFX", "FxPro", "Alpari", "Deriv", "FP Markets",
    )

    // ---- plan ----------------------------------------------------------------

    /**
     * The plan to highlight as the default on the plan step. The most popular plan is
     * chosen for the customer automatically; if it is not in the list we fall back to the
     * plan flagged POPULAR, then to the first plan offered. Badges are matched
     * case-insensitively by substring.
     */
    fun defaultPlan(
        codes: List<String>,
        badges: Map<String, String> = emptyMap(),
    ): String? {
        // Matching ignores case but returns the caller's spelling, so "gold_intraday" in the list
        // comes back as "gold_intraday".
        if (codes.any { it.equals(DEFAULT_PLAN_CODE, ignoreCase = true) })
            return codes.first { it.equals(DEFAULT_PLAN_CODE, ignoreCase = true) }
        val popular = codes.firstOrNull {
            badges[it]?.contains("POPULAR", ignoreCase = true) == true
        }
        // An empty code list gives null.
        return popular ?: codes.firstOrNull()
    }

    // ---- resume --------------------------------------------------------------

    /**
     * Where to drop back in if the customer closed the app partway through. [savedStep]
     * is a step NUMBER we stored (1..[Step.TOTAL]). A finished wizard or a missing marker
     * returns null. A number outside the range is clamped to the plan step at the low end
     * and to the last step at the high end.
     */
    fun resume(savedStep: Int?, finished: Boolean): Step? {
        if (finished) return null
        // The floor is PLAN, not ACCOUNT, so a stored 0 or 1 resumes at step 2 and a stored 9
        // resumes at DONE (6).
        if (savedStep == null) return null

        // Coerce a bogus number back into a real step rather than crashing the screen.
        return Step.at(savedStep.coerceIn(Step.PLAN.number, Step.TOTAL))
    }

    /**
     * Where to go immediately after the customer signs up: always the plan step.
     */
    fun afterSignUp(): Step = Step.PLAN

    // ---- broker picker -------------------------------------------------------

    /**
     * The broker list as the picker shows it: the common brokers first (in their fixed
     * order), then every other broker in the order given.
     */
    fun orderBrokers(names: List<String>): List<String> {
        // Keeps each name as spelled in the given list and takes only its first case-insensitive
        // match. Common brokers missing from that list are left out.
        val common = COMMON_BROKERS.mapNotNull { wanted ->
            names.firstOrNull { it.equals(wanted, ignoreCase = true) }
        }
        // Every case-insensitive copy of a common broker is dropped here, so ["xm", "Zeta", "XM"]
        // becomes ["xm", "Zeta"].
        val rest = names.filter { n -> common.none { it.equals(n, ignoreCase = true) } }
        return common + rest
    }

    /**
     * The server to highlight by default on the broker step. The first demo server is
     * preferred; otherwise fall back to the first one offered.
     */
    fun defaultServer(results: List<String>, kindOf: (String) -> String): String? =
        results.firstOrNull { kindOf(it) == "DEMO" } ?: results.firstOrNull()

    // ---- step progression ----------------------------------------------------

    // The wizard, in order. Stored step numbers are 1-based positions in this list.
    enum class Step(val title: String, val instruction: String) {
        // Stored step numbers follow declaration order, so reordering or inserting entries changes
        // where saved progress resumes. The PLAN and CONNECT texts describe DEFAULT_PLAN_CODE and
        // defaultServer.
        ACCOUNT("Your account",
            "Your name, email and phone, confirmed with a code we email you."),
        PLAN("Choose a plan",
            "Gold Intraday is pre-selected as the most popular. Tap another card to " +
            "change it, then Next sends the request — nothing is charged in the app."),
        CONNECT("Connect MT5",
            "Pick your broker, choose the server (the first demo server is pre-selected), " +
            "then enter your MT5 login and password. Next connects it."),
        RISK("Risk limits",
            "Veltro's default limits are already set: 1% per trade, 3% daily loss. " +
            "Change them if you want, then Next."),
        AUTOPILOT("Autopilot",
            "Read the terms, tick the box, and Next turns Autopilot on inside your limits. " +
            "You can skip this and switch it on later from the Autopilot tab."),
        DONE("All set",
            "Here is what is ready and what is still waiting. Go to your dashboard, or " +
            "take the short tour first.");

        // ACCOUNT is 1 and DONE is 6.
        val number: Int get() = ordinal + 1

        // next is null on DONE, and previous is null on ACCOUNT.
        val next: Step? get() = entries.getOrNull(ordinal + 1)
        val previous: Step? get() = entries.getOrNull(ordinal - 1)

        companion object {
            val TOTAL: Int = entries.size

            // Numbers out of range, such as 0 or 7, fall back to PLAN instead of throwing.
            fun at(number: Int): Step =
                entries.getOrNull(number - 1) ?: PLAN
        }
    }

    // Which steps the customer may skip: Autopilot always, and Connect MT5 only while
    // trading is not possible.
    fun canSkip(step: Step, canTrade: Boolean): Boolean = when (step) {
        Step.AUTOPILOT -> true   // never forced; they can switch it on from the tab later
        // Once trading is possible, this step can no longer be skipped.
        Step.CONNECT   -> !canTrade
        else           -> false
    }

    // Whether a step may be left with a Back press: not from the account, plan or done steps.
    fun canGoBack(step: Step): Boolean = step != Step.ACCOUNT && step != Step.PLAN && step != Step.DONE
}
