/*
 * Holds the app's fixed guide content as plain data: nine help topics and a fourteen-step tour,
 * both built when the object is first used and never changed afterwards. Each tour step names a
 * Tab and, optionally, a Mark, so a caller can switch to that screen and then spotlight the
 * control. A step with no Mark introduces its screen, and it always comes before that screen's
 * marked steps. Topics and steps each carry a string id that callers can key on. Every value is a
 * literal, so the order in which members are read does not matter.
 */
package com.sellatia.trader.core

/**
 * The customer guide: a set of plain-language topics, and the ordered
 * steps of the tour.
 *
 * It states that trades run on the customer's own MT5 account at their
 * broker, that KAVIX does not hold customer funds, and that risk
 * controls can limit loss but never remove it.
 *
 * Symbol coverage is deliberately not claimed here. It depends on what
 * the customer's broker offers once connected, so no fixed list is
 * printed.
 */
object UserGuide {

    /** A screen that exists in the app, for the tour to point at. */
    enum class Tab {
        /**
         * The tour opens here with three steps: the screen intro, Connect MT5 and Notifications.
         * The entries are declared in the same order as the tour visits the tabs, so a stable sort
         * of steps by ordinal keeps the tour's grouping.
         */
        HOME,
        /**
         * Two steps use this tab: the screen intro and the AI scan control.
         */
        TRADING,
        /**
         * Three steps use this tab: the intro, the on/off switch and the emergency stop, in that
         * order.
         */
        AUTOPILOT,
        /**
         * Only the screen intro uses this tab. No Mark points at any control here, so the tour
         * spotlights nothing on it.
         */
        PERFORMANCE,
        /**
         * The tour ends on this tab with five steps, the most of any tab: the intro, then plans,
         * risk packages, support and guide.
         */
        ACCOUNT
    }

    /** A control the tour should single out on the active tab. */
    enum class Mark {
        /**
         * Used once, by the "connect" step on the HOME tab.
         */
        CONNECT_MT5,
        /**
         * Used once, by the "alerts" step on HOME. The step id differs from the mark's name.
         */
        NOTIFICATIONS,
        /**
         * Used once, by the "scan" step on the TRADING tab.
         */
        AI_SCAN,
        /**
         * Used once, by the "switch" step on AUTOPILOT, which the tour shows before the emergency
         * stop.
         */
        AUTOPILOT_SWITCH,
        /**
         * Used once, by the "stop" step, the last step on the AUTOPILOT tab.
         */
        EMERGENCY_STOP,
        /**
         * Used once, by the "plans" step on ACCOUNT. Its step id matches the "plans" topic id.
         */
        PLANS,
        /**
         * Used once, by the "risk" step on ACCOUNT. Its step id matches the "risk" topic id.
         */
        RISK_PACKAGES,
        /**
         * Used once, by the "support" step on ACCOUNT.
         */
        SUPPORT,
        /**
         * Used once, by the final tour step, whose text points back to this guide and to the tour
         * itself.
         */
        GUIDE
    }

    /** A topic is a heading plus its bullet points. */
    data class Topic(
        val id: String,
        val title: String,
        val body: List<String>
    )

    /**
     * One stop of the tour. [mark] picks out a control to spotlight;
     * a null mark introduces the whole screen. Steps are ordered by tab.
     */
    data class Step(
        val id: String,
        val tab: Tab,
        val mark: Mark?,
        val title: String,
        val text: String
    )

    /** Longest step text the tour is written for. */
    const val MAX_STEP_TEXT = 160

    val topics: List<Topic> = listOf(
        Topic(
            "about",
            "What KAVIX AI does",
            listOf(
                "KAVIX AI studies forex and gold (XAUUSD) markets and builds trade plans with an entry, a stop-loss and a target.",
                "Trades run on your own MT5 account at your own broker. Your money always stays with your broker.",
                "KAVIX is technology, not a broker. It never holds your funds."
            )
        ),
        Topic(
            "plans",
            "Plans",
            listOf(
                "Open Account \u203A Plans. Gold plans trade XAUUSD with fixed rules: lot size, timeframes and a daily loss stop. Forex plans cover currency pairs.",
                "Tap a plan to select it, use Compare to see them side by side, then send a request. No payment is taken in the app \u2014 the KAVIX team contacts you and assigns the plan.",
                "When KAVIX runs a free first month offer, Gold plans show a Start free first month button. You enter your MT5 balance in USD; the plan has a minimum balance."
            )
        ),
        Topic(
            "connect",
            "Connect MT5",
            listOf(
                "On Home, tap Connect MT5 Account. There are two ways to link, API or VPS:",
                "Connect with MT5 login (API, through MetaApi): search your broker's server, then enter your MT5 number and password. No PC needed. The app never stores your password.",
                "VPS / my own PC: run the KAVIX bridge on your VPS or PC. Your password never leaves MetaTrader.",
                "Connecting a demo or real account needs an active plan or a free trial. Linking an account does not start trading."
            )
        ),
        Topic(
            "risk",
            "Risk",
            listOf(
                "Open Account \u203A Packages to choose how much one trade may risk and the minimum reward it must aim for. Your limits apply to every order.",
                "After a direct connect, the Risk & plan step lets you pick Safe, Balanced or your plan's maximum risk per trade.",
                "A daily loss limit stops new trades for the day. Limits reduce risk; they cannot remove it."
            )
        ),
        Topic(
            "analysis",
            "AI analysis",
            listOf(
                "On the Trading tab, tap Scan my market now. The AI answers BUY, SELL or NO_TRADE for each symbol.",
                "Confidence shows how strongly the inputs agree. It is not a win rate or a promise.",
                "A plan shows the entry, stop-loss and target. NO_TRADE means there is no valid setup \u2014 waiting is normal."
            )
        ),
        Topic(
            "autopilot",
            "Autopilot on, off and halt",
            listOf(
                "On the Autopilot tab, turn the switch on and confirm. KAVIX may then trade by itself, only inside your risk package.",
                "Turn the switch off at any time to pause. Open trades keep their stop and target.",
                "Emergency stop (HALT) blocks everything new straight away. Nothing opens again until you resume it yourself."
            )
        ),
        Topic(
            "history",
            "Positions and history",
            listOf(
                "Open positions are on the Autopilot tab. Closed trades, profit and loss and the calendar are on the Performance tab.",
                "All figures come from your broker. If a figure can't be read, the app shows \"\u2014\" instead of guessing."
            )
        ),
        Topic(
            "support",
            "Support",
            listOf(
                "Tap Ask AI in Account for quick answers about your account and trades.",
                "For anything else, open Account \u203A Support and write to the KAVIX team. They reply in the same thread."
            )
        ),
        Topic(
            "riskWarning",
            "Risk warning",
            listOf(
                "Trading forex and gold carries a high risk of loss. You can lose money, including more than you expect in fast markets.",
                "No plan, package or AI guarantees profit. Past results do not promise future results.",
                "Start on a DEMO account first, and only trade money you can afford to lose."
            )
        )
    )

    /** The tour, grouped by tab: each screen first, then its controls. */
    val tour: List<Step> = listOf(
        Step("home", Tab.HOME, null, "Home",
            "Your broker's live figures and what KAVIX is allowed to do on your account, at a glance."),
        Step("connect", Tab.HOME, Mark.CONNECT_MT5, "Connect MT5",
            "Link your MT5 broker account by direct connect or PC bridge. " +
                "Available once your plan or free trial is active."),
        Step("alerts", Tab.HOME, Mark.NOTIFICATIONS, "Notifications",
            "Alerts about trades, stops and your account. A red dot shows something new."),

        Step("trading", Tab.TRADING, null, "Trading",
            "Charts, quotes and KAVIX AI for the symbols your broker offers."),
        Step("scan", Tab.TRADING, Mark.AI_SCAN, "AI analysis",
            "Scan your market: BUY, SELL or NO_TRADE, with entry, stop-loss and target. " +
                "Analysis only \u2014 it never places an order."),

        Step("autopilot", Tab.AUTOPILOT, null, "Autopilot",
            "Where KAVIX trades for you, inside your limits. Open positions are listed here too."),
        Step("switch", Tab.AUTOPILOT, Mark.AUTOPILOT_SWITCH, "Autopilot on / off",
            "Switch it on and confirm to let KAVIX trade inside your limits; switch it off to pause. " +
                "Open trades keep their stop and target."),
        Step("stop", Tab.AUTOPILOT, Mark.EMERGENCY_STOP, "Emergency stop",
            "Halts everything new at once. Nothing opens again until you resume it yourself."),

        Step("performance", Tab.PERFORMANCE, null, "Positions & history",
            "Closed trades, profit and loss and the daily calendar \u2014 all from your broker's own records."),

        Step("account", Tab.ACCOUNT, null, "Account",
            "Your profile, plan, verification, security and settings."),
        Step("plans", Tab.ACCOUNT, Mark.PLANS, "Plans",
            "See Gold and Forex plans, compare them and send a request. No payment is taken in the app."),
        Step("risk", Tab.ACCOUNT, Mark.RISK_PACKAGES, "Risk packages",
            "Choose how much one trade may risk and the limits that stop trading for the day."),
        Step("support", Tab.ACCOUNT, Mark.SUPPORT, "Ask AI & support",
            "Ask KAVIX AI, or open a ticket with the KAVIX team."),
        Step("guide", Tab.ACCOUNT, Mark.GUIDE, "Guide",
            "Every topic explained, and this tour again whenever you want it.")
    )
}
