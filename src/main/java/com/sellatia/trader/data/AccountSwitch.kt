/*
 * Turns the connection lists, demo state and plan gate into the rows of the account switch sheet
 * and the header chip text. options builds the MT5 rows through mt5Option, which leaves kind,
 * label and Premium decisions to AccountLabels, and then appends the Terminal demo row. pillParts
 * chooses between the demo and the linked connection for the chip, and pill joins those parts. The
 * balance formatter can be injected and defaults to Cash.format.
 */
package com.sellatia.trader.data

import com.sellatia.trader.core.Cash

object AccountSwitch {
    /** Statuses of connections still being set up — listed, but without a balance. */
    private val CONNECTING = setOf("PENDING", "PROVISIONING", "DEPLOYING")

    /**
     * Build the switch sheet's options.
     *
     * The first bridge connection is shown if there is one. Otherwise every
     * connected direct MetaApi connection is listed, followed by those still
     * connecting. A placeholder MT5 row stands in when none exists, and the
     * KAVIX Terminal demo row always comes last.
     */
    fun options(
        bridge: List<BrokerConnection>,
        direct: List<MetaApiConnectionRow>,
        linked: BrokerConnection?,
        demo: DemoState?,
        shown: AccountView,
        gate: PlanGate,
        balance: (String, String) -> String = { value, currency -> Cash.format(value, currency) },
    ): List<SwitchOption> {
        // buildList lets the isEmpty check below see every MT5 row added so far, so the
        // placeholder appears only when no other row was produced.
        val mt5 = buildList {
            val fromBridge = bridge.firstOrNull()
            if (fromBridge != null) {
                // Only the first bridge connection is used and the rest are ignored. It is
                // selected whenever the real view is shown, with no id comparison, and its balance
                // comes from figures, which may be null.
                add(mt5Option(fromBridge, fromBridge.figures?.balance, shown == AccountView.REAL, true, balance, gate))
            } else {
                // Status must equal "CONNECTED" exactly. A row is selected only if the real view
                // is shown and its id matches the linked connection.
                direct.filter { it.status == "CONNECTED" }.forEach { row ->
                    add(
                        mt5Option(
                            c = row.asConnection(),
                            rawBalance = row.balance,
                            selected = shown == AccountView.REAL && linked?.id == row.id,
                            enabled = true,
                            balance = balance,
                            gate = gate,
                        ),
                    )
                }
                // Connecting rows get no balance and are disabled, and copy replaces the broker
                // and login subtitle with "Connecting…". Rows whose status is neither connected
                // nor connecting are dropped.
                direct.filter { it.status in CONNECTING }.forEach { row ->
                    add(
                        mt5Option(
                            c = row.asConnection(),
                            rawBalance = null,
                            selected = false,
                            enabled = false,
                            balance = balance,
                            gate = gate,
                        ).copy(subtitle = "Connecting…"),
                    )
                }
            }
            // Example: no bridge and every direct row has status "ERROR" gives an empty list, so
            // this enabled placeholder is added. It is selected when the real view is shown.
            if (isEmpty()) {
                add(
                    SwitchOption(
                        kind = AccountKind.MT5,
                        label = AccountLabels.MT5,
                        subtitle = "No MT5 linked yet · connect it from Home",
                        premium = false,
                        selected = shown == AccountView.REAL,
                        enabled = true,
                        connectionId = null,
                    ),
                )
            }
        }
        val terminal = SwitchOption(
            kind = AccountKind.TERMINAL_DEMO,
            label = AccountLabels.TERMINAL_DEMO,
            subtitle = when {
                // Without demo state the row is disabled and never selected.
                demo == null -> "Start the free demo on Home first"
                else -> listOfNotNull(
                    demo.balance?.takeIf { it.toDoubleOrNull() != null }?.let { "Balance ${balance(it, demo.currency)}" },
                    when {
                        demo.halted -> "KAVIX AI stopped"
                        demo.aiOn -> "KAVIX AI on"
                        else -> "KAVIX AI off"
                    },
                ).joinToString(" · ")
            },
            premium = false,
            selected = shown == AccountView.DEMO && demo != null,
            enabled = demo != null,
            connectionId = null,
        )
        // The MT5 list is never empty, so the sheet always has at least two options, with the
        // Terminal demo last.
        return mt5 + terminal
    }

    /**
     * Builds the subtitle from the non-blank broker, the non-blank masked login and a numeric
     * balance, joined with " · ". Example: broker "X", blank login and "1200.5" give "X · Balance
     * …". A null currency is passed as an empty string.
     */
    private fun mt5Option(
        c: BrokerConnection,
        rawBalance: String?,
        selected: Boolean,
        enabled: Boolean,
        balance: (String, String) -> String,
        gate: PlanGate,
    ): SwitchOption {
        val kind = AccountLabels.kindOf(c.accountKind)
        return SwitchOption(
            kind = kind,
            label = AccountLabels.label(kind),
            subtitle = listOfNotNull(
                c.brokerName.takeIf { it.isNotBlank() },
                c.loginMasked.takeIf { it.isNotBlank() },
                rawBalance?.takeIf { it.toDoubleOrNull() != null }?.let { "Balance ${balance(it, c.currency.orEmpty())}" },
            ).joinToString(" · "),
            premium = AccountLabels.premium(kind, gate),
            selected = selected,
            enabled = enabled,
            connectionId = c.id,
        )
    }

    /**
     * The header chip's `(kind · login)` parts. For the demo the number is the
     * last four digits only. Null when no account can be named.
     */
    fun pillParts(
        connection: BrokerConnection?,
        demo: DemoState?,
        demoShown: Boolean,
    ): Pair<String, String?>? {
        if (demoShown && demo != null) {
            // "12345678" becomes "••5678". A blank number leaves the login part null.
            val last = demo.accountNumber.takeLast(4).takeIf { it.isNotBlank() }
            return AccountLabels.chip(AccountKind.TERMINAL_DEMO) to last?.let { "••$it" }
        }
        // If the demo should be shown but its state is null, this falls through to the linked
        // connection.
        if (connection != null) {
            return AccountLabels.chip(AccountLabels.kindOf(connection.accountKind)) to
                connection.loginMasked.takeIf { it.isNotBlank() }
        }
        // Null only when no demo is shown and no connection exists.
        return null
    }

    /** The chip pill flattened to one string. */
    fun pill(
        connection: BrokerConnection?,
        demo: DemoState?,
        demoShown: Boolean,
    ): String? = pillParts(connection, demo, demoShown)
        ?.let { (kind, login) -> listOfNotNull(kind, login).joinToString(" · ") }
}
