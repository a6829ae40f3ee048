package com.sellatia.trader.brand

import java.util.Locale

/**
 * Customer-facing strings and colours.
 */
object Branding {

    const val PRODUCT_NAME = "Meridex"
    const val BROKER_NAME = "Meridex"
    const val TAGLINE = "AI Trading. Human Control."
    const val LOGO_MARK = "M"

    const val CURRENCY_CODE = "USD"
    const val CURRENCY_SYMBOL = "$"
    const val DEMO_STARTING_BALANCE = 10_000.0

    /** Whether real-market trading is enabled. */
    const val LIVE_TRADING_ENABLED = false

    /** Upper-case environment pill for the top bar. */
    fun getModeLabel(): String = "SIMULATED"

    /** Maps a raw environment name to its pill text; missing, empty and sandbox values read as simulated. */
    fun environmentPill(raw: String?): String {
        // Locale.ROOT keeps the result independent of device locale; under Turkish rules "live"
        // would otherwise gain a dotted capital I.
        val upper = raw?.uppercase(Locale.ROOT) ?: return "SIMULATED"
        return when (upper) {
            "", "SANDBOX" -> "SIMULATED"
            else -> upper
        }
    }

    /** Human-readable account type. */
    val environmentLabel: String
        get() = "Simulated Account"

    const val SUPPORT_URL = "https://product.example"
    const val RISK_DISCLOSURE_URL = "https://product.example/traders"

    /** Shown beneath the primary actions; carries the not-a-broker disclosure. */
    val footnote: String
        get() = "Simulated account with virtual funds. Prices are illustrative and no order reaches " +
            "a real venue. Simulated results do not carry over to a live account, and nothing " +
            "here is investment advice."

    /** One-line regulatory status. */
    val REGULATORY_LINE =
        "Meridex supplies trading technology. It is not a broker, exchange or registered " +
            "adviser, holds no client money, and this build places no real-market orders."

    // Palette as raw ARGB values.
    const val COLOR_BACKGROUND = 0xFFF5F6F8L
    /**
     * Each value keeps 0xFF in the alpha byte, so every colour is fully opaque; as Long literals
     * they sit outside Int's signed range.
     */
    const val COLOR_SURFACE = 0xFFFFFFFFL
    const val COLOR_SURFACE_ALT = 0xFFF2F3F5L
    const val COLOR_BORDER = 0xFFE6E8ECL
    const val COLOR_BULL = 0xFF25C65EL
    const val COLOR_BEAR = 0xFFFF5772L
    /**
     * Holds the same value as COLOR_BULL but is a separate constant, so changing one leaves the
     * other as is.
     */
    const val COLOR_ACCENT = 0xFF25C65EL
    const val COLOR_ACCENT_ALT = 0xFF168CFFL
    const val COLOR_WARNING = 0xFFE8C15AL
}
