/*
 * Pairs each canned support question with its lowercase keyword fragments, and uses offered to set
 * which questions are shown and in what order, separately from the order the constants are
 * declared.
 */
package com.sellatia.trader.core

/**
 * The fixed support questions, each with the keywords used to match typed text
 * against it.
 */
enum class SupportTopic(val question: String, val keywords: List<String>) {
    /**
     * Every keyword in this enum is lowercase, and a topic may list both spellings of a phrase,
     * such as "setup" and "set up".
     */
    SETUP(
        "How do I set up Autopilot?",
        listOf("setup", "set up", "risk setting", "settings", "how to start", "get started")
    ),
    /**
     * Several keywords here are cut to stems, such as "refus" and "declin", rather than whole
     * words.
     */
    REFUSED(
        "Why was my trade refused?",
        listOf("refus", "reject", "declin", "veto", "not allow", "why no trade")
    ),
    RISK_PER_TRADE(
        "How much am I risking per trade?", listOf("how much risk", "risking", "risk per", "lot size", "position size")
    ),
    DAILY_LIMIT(
        "Why can't I trade any more today?",
        listOf("daily limit", "no more trade", "cannot trade", "can't trade", "blocked today", "stopped trading")
    ),
    REAL_MONEY("Is this real money?", listOf("real money", "demo", "sandbox", "is it real")),
    ADD_FUNDS("How do I add money?", listOf("add money", "deposit", "fund", "top up", "topup", "add cash")),
    WITHDRAW("How do I withdraw?", listOf("withdraw", "take out", "cash out", "payout")),
    AUTOPILOT("Why did Autopilot stop?", listOf("autopilot", "auto pilot", "agent stopped", "bot stopped")),
    CHANGE_PACK(
        "How do I change my risk pack?", listOf("change pack", "change plan", "switch pack", "risk pack", "mandate")
    ),
    INSTRUMENTS("What can I trade?", listOf("what can i trade", "instrument", "symbol", "pairs", "markets list")),
    ACCOUNT_DETAILS(
        "What are my account details?", listOf("account number", "account detail", "my account", "login detail")
    );

    companion object {
        /**
         * Lists all eleven constants but places WITHDRAW after INSTRUMENTS. A new constant must be
         * added here by hand to be offered.
         */
        val offered: List<SupportTopic> = listOf(
            SETUP, REFUSED, RISK_PER_TRADE, DAILY_LIMIT, REAL_MONEY,
            ADD_FUNDS, AUTOPILOT, CHANGE_PACK, INSTRUMENTS, WITHDRAW, ACCOUNT_DETAILS
        )
    }
}
