/*
 * Turns a typed support question into a fixed reply filled in from the account facts in
 * SupportContext, with no model and no network. The query overload first runs match, which picks a
 * SupportTopic by keyword, and then calls the topic overload. The topic overload builds the
 * wording for that topic from whatever facts are present, and says plainly when a fact is missing.
 * handedToHuman is set for three cases: an unmatched question, a HALTED autopilot and an empty
 * instrument list.
 */
package com.sellatia.trader.core

/**
 * The on-device trainee's answers.
 *
 * No language model, no network. A question outside the curated topics gets
 * [UNKNOWN] plus "open a ticket", so the assistant can never be led into
 * inventing an account fact — it can only decline to speak, and the ticket
 * button is always there to reach a person.
 */
object SupportAnswers {

    /**
     * This is the reply for any question that match cannot place, and answer pairs it with a null
     * topic.
     */
    const val UNKNOWN =
        "I can only answer from what this app knows about your account, and I do " +
            "not have an answer for that one. Open a ticket below and a person will " +
            "read it."

    /**
     * Returns the first offered topic with any keyword that appears as a substring of the
     * lowercased, trimmed query. A keyword inside a longer word still counts. A keyword holding
     * capital letters can never match, because only the query is lowercased.
     */
    fun match(query: String): SupportTopic? {
        val q = query.lowercase().trim()
        // Anything under 3 characters after trimming, such as "ok" or "  hi ", matches nothing and
        // so gets the UNKNOWN reply.
        if (q.length < 3) return null
        // Topic order is the tie-breaker, so put the specific topics ahead
        // of the general ones in SupportTopic.
        for (topic in SupportTopic.offered) {
            // Only topics listed in SupportTopic.offered can be reached from free text, and the
            // first hit in list order wins.
            if (topic.keywords.any { it in q }) return topic
        }
        return null
    }

    /** Answer a free-typed question from the account's own facts. */
    fun answer(query: String, context: SupportContext): SupportAnswer {
        // A question with no match never reaches the topic branches, and it is always marked for a
        // person with the ticket reply.
        val topic = match(query) ?: return SupportAnswer(topic = null, text = UNKNOWN, handedToHuman = true)
        return answer(topic, context)
    }

    /**
     * The when below is used as a value and has no else, so each SupportTopic value needs its own
     * branch here or this stops compiling.
     */
    fun answer(topic: SupportTopic, context: SupportContext): SupportAnswer {
        // Every money amount below is shown with this currency in front, and it is "USD" unless
        // the context sets another.
        val ccy = context.currency
        return when (topic) {
            SupportTopic.REAL_MONEY -> {
                val kind = context.accountKind
                val broker = context.brokerAccount
                // accountKind is compared as an exact, case-sensitive string, so "real" or "DEMO"
                // falls through to the else wording.
                SupportAnswer(
                    topic,
                    when (kind) {
                        "Real" -> "Yes. Your connected account, $broker, is a Real account " +
                            "with your broker. Orders placed on it are real orders and use real " +
                            "money.\n\nThe money stays with your broker — KAVIX never holds it."
                        "Demo" -> "No. Your connected account, $broker, is a Demo account with " +
                            "your broker. It uses the broker's virtual funds, so nothing on it " +
                            "can lose or make real money.\n\nIf you connect a Real account, " +
                            "orders on it use real money."
                        // A null account type means the app has not read an account, and this
                        // reply treats that as no MT5 account being connected.
                        null -> "That depends on the MT5 account you connect. A Demo account " +
                            "with your broker uses virtual funds; a Real account uses real " +
                            "money.\n\nNo MT5 account is connected yet. Connect MT5 from the Home tab."
                        // An account type this build does not recognise is still a
                        // connected account, so it is not filed under "not connected".
                        else -> "Your connected account is $broker. Your broker decides what it " +
                            "holds: a Demo account uses virtual funds, a Real account uses real " +
                            "money."
                    },
                    handedToHuman = false,
                )
            }
            // Each line is added only when its fact is non-null, always in the order Account,
            // Login, Balance, Equity. For example, a balance of "1000.00" with the default
            // currency gives "Balance: USD 1000.00".
            SupportTopic.ACCOUNT_DETAILS -> {
                val rows = mutableListOf<String>()
                context.brokerAccount?.let { rows.add("Account: $it") }
                context.accountNumber?.let { rows.add("Login: $it") }
                context.balance?.let { rows.add("Balance: $ccy $it") }
                context.equity?.let { rows.add("Equity: $ccy $it") }
                // This line appears only when all four facts are null, so a partly loaded account
                // still shows what it has.
                if (rows.isEmpty()) rows.add("No MT5 account is connected yet. Connect MT5 from the Home tab.")
                SupportAnswer(
                    topic,
                    rows.joinToString("\n") + "\n\nYour sign-in details are on the profile screen.",
                    handedToHuman = false,
                )
            }
            // This reply and the WITHDRAW and SETUP replies read nothing from the context and are
            // the same for every account.
            SupportTopic.ADD_FUNDS -> SupportAnswer(
                topic,
                "You add money with your broker, in the broker's own app or website. " +
                    "KAVIX never holds your money, so the app cannot take a deposit.\n\n" +
                    "The balance shown here is read from your MT5 account, and it updates " +
                    "after your broker credits the deposit.",
                handedToHuman = false,
            )
            SupportTopic.WITHDRAW -> SupportAnswer(
                topic,
                "You withdraw with your broker, in the broker's own app or website. " +
                    "KAVIX never holds your money and cannot move it.\n\nClose or reduce " +
                    "open positions first if your broker needs the margin freed.",
                handedToHuman = false,
            )
            SupportTopic.SETUP -> SupportAnswer(
                topic,
                "Autopilot setup takes 4 steps. Tap \"Start setup\" at the top of the " +
                    "Autopilot tab (on the web: sidebar → Autopilot setup).\n\n" +
                    "1. Connect MT5 — pick your broker and server, enter your login number.\n" +
                    "2. Risk settings — tap Careful, Balanced or Active. Every number can " +
                    "be changed later.\n" +
                    "3. Accept automatic trading.\n" +
                    "4. Activate — KAVIX runs its safety checks and Autopilot starts.\n\n" +
                    "Already running? The same button changes your risk settings.",
                handedToHuman = false,
            )
            SupportTopic.AUTOPILOT -> {
                // Status strings are matched exactly. Any other non-null value, such as "STOPPED",
                // is echoed back through the else branch with advice to turn it on.
                when (val status = context.autopilotStatus) {
                    "ACTIVE" -> SupportAnswer(
                        topic,
                        "Autopilot is running. It takes a pass on its interval, and " +
                            "everything it looks at — including every setup it refuses — is " +
                            "written to the log on the Autopilot tab.",
                        handedToHuman = false,
                    )
                    "HALTED" -> {
                        val reason = context.autopilotHaltReason
                        // Only this autopilot state is marked for a person. The halt reason is
                        // quoted only when it is non-null.
                        SupportAnswer(
                            topic,
                            "Autopilot is HALTED." +
                                (if (reason == null) "" else " Reason given: \"$reason\"") +
                                "\n\nIf you halted it, the Autopilot tab can clear it. If the " +
                                "desk halted it, only the desk can — that is deliberate, and " +
                                "the tab will say so.",
                            handedToHuman = true,
                        )
                    }
                    "PAUSED_OBJECTIVE" -> SupportAnswer(
                        topic,
                        "Autopilot paused itself because it reached the objective you set " +
                            "for the period. It is not an error — it stops rather than keeps " +
                            "going once your own target is met.",
                        handedToHuman = false,
                    )
                    null -> SupportAnswer(
                        topic,
                        "The app has not read the agent's status from the server yet. Open " +
                            "the Autopilot tab and pull to refresh — the status shown there " +
                            "is always the server's, never a guess made on the phone.",
                        handedToHuman = false,
                    )
                    else -> SupportAnswer(
                        topic,
                        "Autopilot is $status. Turn it on from the Autopilot tab; it will " +
                            "not place anything until it is ACTIVE.",
                        handedToHuman = false,
                    )
                }
            }
            SupportTopic.REFUSED -> {
                val reason = context.lastRefusal
                // A blank refusal counts as none, so "" or "  " gives the nothing-refused reply
                // rather than empty quotes.
                if (reason.isNullOrBlank()) {
                    SupportAnswer(
                        topic,
                        "Nothing has been refused on this account in this session. When " +
                            "KAVIX does refuse a trade it always says why — the reason appears " +
                            "on the trade plan, and for the agent it appears in the Autopilot log.",
                        handedToHuman = false,
                    )
                } else {
                    SupportAnswer(
                        topic,
                        "The engine gave this reason: \"$reason\"\n\nA refusal is the risk " +
                            "manager doing its job. The usual causes are a setup scoring below " +
                            "your pack's confidence floor, a reward below the minimum your pack " +
                            "accepts, or a limit you have already reached today.",
                        handedToHuman = false,
                    )
                }
            }
            SupportTopic.DAILY_LIMIT -> {
                // The reply is built as an opening line, then each limit that is known, then a
                // closing line, all joined with blank lines between them.
                val rows = mutableListOf("Two limits stop trading before anything else does.")
                // A daily loss cap that is blank is left out, just like a null one.
                context.maxDailyLoss?.takeIf { it.isNotBlank() }?.let {
                    rows.add("Daily loss cap: $ccy $it. Once the day's losses reach it, the " +
                        "engine stops taking new entries until tomorrow.")
                }
                // This line is tied to maxOpenPositions being known, not to openPositions. For
                // example, 2 open against a maximum of 5 reads "Open positions: 2 of 5 in use."
                context.maxOpenPositions?.let {
                    rows.add("Open positions: ${context.openPositions} of $it in use. A new " +
                        "entry needs a free slot.")
                }
                rows.add("Both come from your pack, and neither can be raised by a " +
                    "subscription tier.")
                SupportAnswer(topic, rows.joinToString("\n\n"), handedToHuman = false)
            }
            // The sentence naming the current pack is added only when a pack name is known, and
            // the rest of the text is fixed.
            SupportTopic.CHANGE_PACK -> {
                val name = context.packName
                SupportAnswer(
                    topic,
                    "AI tab, KAVIX PACKS. Tap the pack you want, read what it puts at " +
                        "risk, then USE it.\n\n" +
                        (if (name != null) "You are on $name right now. " else "") +
                        "Changing pack changes your risk mandate immediately, and the engine " +
                        "enforces the new one from the next order.",
                    handedToHuman = false,
                )
            }
            SupportTopic.RISK_PER_TRADE -> {
                val name = context.packName
                val risk = context.riskPerTrade
                // Both the pack name and the risk amount are needed. If either is null or blank,
                // the reply says the pack has not loaded rather than showing half the figure.
                if (name.isNullOrBlank() || risk.isNullOrBlank()) {
                    SupportAnswer(
                        topic,
                        "Your risk per trade is set by the pack on your account, and the " +
                            "app has not loaded it yet. Open the AI tab — the pack card shows " +
                            "the exact amount in your own money.",
                        handedToHuman = false,
                    )
                } else {
                    SupportAnswer(
                        topic,
                        "You are on $name, which risks $ccy $risk on one trade. The engine " +
                            "sizes every order to that figure — the app never sends a lot " +
                            "size of its own.\n\nYou can see it, and change packs, on the AI tab.",
                        handedToHuman = false,
                    )
                }
            }
            // A positive count gives the count wording. A count of exactly 0 gives the not-loaded
            // wording and marks the reply for a person.
            SupportTopic.INSTRUMENTS -> SupportAnswer(
                topic,
                if (context.instrumentCount > 0) {
                    "${context.instrumentCount} instruments are tradable on this account " +
                        "right now — currency pairs, metals, index and crypto. The full list " +
                        "is on the Markets tab, and it comes from the server, so it is never " +
                        "a fixed list baked into the app."
                } else {
                    "The instrument list comes from the server and has not loaded yet. " +
                        "Open the Markets tab; if it stays empty, the market data feed is " +
                        "unreachable and support should know."
                },
                handedToHuman = context.instrumentCount == 0,
            )
        }
    }
}
