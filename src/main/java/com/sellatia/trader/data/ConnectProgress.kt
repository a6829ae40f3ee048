package com.sellatia.trader.data

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Pure mapping from the connect flow's raw state to user-facing text.
 *
 * Every account identifier shown by this layer is masked. Kept free of Android dependencies.
 */
object ConnectProgress {

    /**
     * Collapses screen state into one of five UI phases. [busy] takes precedence over any status.
     */
    fun phase(busy: Boolean, status: MetaApiStatus?): ConnectPhase = when {
        // Busy wins over any status, so an existing status is ignored while a request is in
        // flight.
        busy -> ConnectPhase.SENDING
        status == null -> ConnectPhase.IDLE
        status.status == "CONNECTED" -> ConnectPhase.CONNECTED
        MetaApiConnectFlow.TERMINAL_STATUSES.contains(status.status) -> ConnectPhase.FAILED
        else -> ConnectPhase.CONNECTING
    }

    /** Whether the connect form may be submitted in the given phase. */
    fun canSubmit(phase: ConnectPhase): Boolean =
        phase == ConnectPhase.IDLE || phase == ConnectPhase.FAILED

    /** Headline for the given connect phase. */
    fun headline(phase: ConnectPhase): String = when (phase) {
        ConnectPhase.IDLE -> "Connect with MT5 login"
        ConnectPhase.SENDING, ConnectPhase.CONNECTING -> "Connecting to your broker…"
        ConnectPhase.CONNECTED -> "Connected"
        ConnectPhase.FAILED -> "Couldn't connect"
    }

    /** A calm, plain-English line for each in-flight provisioning step. */
    fun detail(status: String?): String = when (status) {
        null -> "Sending your login securely to Acme's cloud connector…"
        "PENDING" -> "Preparing your connection…"
        "PROVISIONING" -> "Setting up your account on the cloud connector…"
        "DEPLOYING" -> "Logging in to your broker's server… this can take a minute or two."
        else -> "Checking with your broker…"
    }

    /**
     * Masks an MT5 login for display. Keep at most the trailing four digits
     * (two for very short logins) and replace the rest; a value that has already been masked is
     * returned unchanged. Returns null for a null or blank login.
     */
    fun maskLogin(login: String?): String? {
        val trimmed = login?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A value starting with * or containing • counts as already masked, so masking twice
        // leaves it unchanged.
        if (trimmed.startsWith("*") || trimmed.contains('•')) return trimmed
        // For example, "12345678" gives "***5678" and "12345" gives "***45"; a one-character login
        // is kept whole.
        val keep = if (trimmed.length >= 6) 4 else 2
        return "***" + trimmed.takeLast(keep)
    }

    /**
     * A masked summary line for the connected account, e.g. "Broker ***2222 · DEMO · 10,000.00 USD".
     * Every component is optional; absent parts are skipped. Balance is formatted to two decimals
     * with thousands grouping. The login is run through [maskLogin] regardless of its source.
     */
    fun summary(
        broker: String?,
        login: String?,
        accountType: String?,
        balance: String?,
        currency: String?,
    ): String {
        val who = listOfNotNull(
            broker?.trim()?.takeIf { it.isNotEmpty() },
            maskLogin(login),
        ).joinToString(" ")

        // A balance that does not parse drops the money part, currency included. Locale.ENGLISH
        // fixes comma grouping and a dot decimal regardless of device locale, so "10000" gives
        // "10,000.00".
        val money = balance?.toBigDecimalOrNull()?.let { amount ->
            val formatted = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.ENGLISH)).format(amount)
            val ccy = currency?.let { " $it" } ?: ""
            "$formatted$ccy"
        }

        // Any type other than REAL or DEMO, matched case-insensitively, is left out.
        val type = accountType?.uppercase(Locale.ROOT)?.takeIf { it == "REAL" || it == "DEMO" }

        // A blank broker-and-login part is skipped, and an input with every part absent yields an
        // empty string.
        return listOfNotNull(who.takeIf { it.isNotBlank() }, type, money).joinToString(" · ")
    }
}
