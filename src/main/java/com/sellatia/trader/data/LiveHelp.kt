package com.sellatia.trader.data

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Single source of the LIVE-trading help texts and the support contact details.
 */
object LiveHelp {
    /** Header of the Live help section. */
    const val TITLE = "NOVARA Live · chat & call"

    const val SUB = "NOVARA AI answers at once, 24/7. The NOVARA team replies in the same chat."

    const val MENU = "Live chat & call"

    const val AI_CHAT = "Chat with NOVARA AI"
    const val AI_CHAT_SUB = "Instant answers from your own account · 24/7"

    const val TEAM_CHAT = "Chat with the NOVARA team"
    const val TEAM_CHAT_SUB = "A person replies here · you get a notice"

    const val CALL = "Call NOVARA AI"
    const val CALL_SUB = "Live voice call · ask anything · a trade only after your yes"

    // Shortest labels.
    const val CHAT_SHORT = "Chat"
    const val CALL_SHORT = "Call"
    const val WHATSAPP_SHORT = "WhatsApp"

    const val WHATSAPP_SUB = "+1 555 555 0100 · chat or call on WhatsApp"
    const val WHATSAPP = "WhatsApp NOVARA support"

    /** The support WhatsApp number. */
    const val WHATSAPP_NUMBER = "15555550100"
    /**
     * Display form of WHATSAPP_NUMBER; change both together.
     */
    const val WHATSAPP_SHOWN = "+1 555 555 0100"

    const val CALL_SIGN_IN = "Sign in to call NOVARA AI"

    /**
     * WhatsApp deep link for support with a prefilled message. A non-blank [email] is added to the
     * message in parentheses.
     */
    @Throws(UnsupportedEncodingException::class)
    fun whatsappUrl(email: String? = null): String {
        // A null or blank email adds nothing, so the message never shows empty parentheses.
        val who = if (email.isNullOrBlank()) "" else " ($email)"
        val prefill = URLEncoder.encode(
            "Hi NOVARA team, I need help with the NOVARA AI Android app$who.",
            "UTF-8",
        ).replace("+", "%20")
        // wa.me expects the number as digits only, with country code and no "+" or spaces.
        return "https://wa.me/$WHATSAPP_NUMBER?text=$prefill"
    }
}
