package com.sellatia.trader.data

import java.util.Locale

/**
 * Trading-account labelling: the long labels, the short chip texts and the
 * Premium marker for each [AccountKind].
 */
object AccountLabels {
    /**
     * These strings are the switch-sheet labels; MT5_DEMO and REAL_MT5 are also reused verbatim as
     * chip texts, so changing them changes both places.
     */
    const val TERMINAL_DEMO = "KAVIX Terminal demo"
    const val MT5_DEMO = "MT5 demo"
    const val REAL_MT5 = "REAL MT5"

    /** Fallback for an MT5 row that carries no recognised demo/live marker. */
    const val MT5 = "MT5 account"

    /**
     * Map the provider-reported account kind onto a label. `DEMO` is a demo,
     * `LIVE` and `REAL` are real accounts; anything else (null or an unknown
     * value) degrades to the generic [MT5] label.
     */
    fun kindOf(accountKind: String?): AccountKind = when (accountKind?.trim()?.uppercase(Locale.ENGLISH)) {
        "DEMO" -> AccountKind.MT5_DEMO
        "LIVE" -> AccountKind.REAL_MT5
        "REAL" -> AccountKind.REAL_MT5
        else -> AccountKind.MT5
    }

    /** The longer form, as used on the switch sheet. */
    fun label(kind: AccountKind): String = when (kind) {
        AccountKind.TERMINAL_DEMO -> TERMINAL_DEMO
        AccountKind.MT5_DEMO -> MT5_DEMO
        AccountKind.REAL_MT5 -> REAL_MT5
        AccountKind.MT5 -> MT5
    }

    /** The short form, for the header chip. */
    fun chip(kind: AccountKind): String = when (kind) {
        // Only the Terminal demo and the generic fallback get shorter chip texts ("KAVIX demo",
        // "MT5"); the other two match their long labels.
        AccountKind.TERMINAL_DEMO -> "KAVIX demo"
        AccountKind.MT5_DEMO -> MT5_DEMO
        AccountKind.REAL_MT5 -> REAL_MT5
        AccountKind.MT5 -> "MT5"
    }

    /**
     * Whether a kind carries the Premium marker. Only a real MT5 account on an
     * active plan does — the KAVIX Terminal demo, MT5 demo and the generic MT5
     * fallback never do.
     */
    fun premium(kind: AccountKind, gate: PlanGate): Boolean =
        kind == AccountKind.REAL_MT5 && gate is PlanGate.Active
}
