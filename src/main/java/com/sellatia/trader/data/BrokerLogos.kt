/*
 * Maps a broker name, code or server name to one entry of BROKER_LOGO_CODES by comparing it with
 * the code, name and aliases of each LOCAL_BROKERS entry whose code is in that set. Inputs and
 * identities are normalised to lowercase letters and digits. brokerLogoCode accepts an exact
 * normalised match or a contiguous whole-word match, and brokerLogoCodeForServer adds a prefix
 * fallback. Among several matches the longest normalised identity wins, and null means nothing
 * matched.
 */
package com.sellatia.trader.data

val BROKER_LOGO_CODES: Set<String> = setOf(
    "ADMIRALS", "ALPARI", "AMARKETS", "ATFX", "AVATRADE", "AXI", "AXIORY",
    "BLACKBULL", "BLUEBERRY", "CENTURY", "CFI", "DARWINEX", "DERIV",
    "DOOPRIME", "EIGHTCAP", "EQUITI", "ERRANTE", "EXNESS", "FBS",
    "FPMARKETS", "FUSION", "FXPRO", "FXTM", "GOMARKETS", "HANTEC", "HEADWAY",
    "HFM", "ICMARKETS", "INSTAFOREX", "IRONFX", "JUSTMARKETS", "LITEFINANCE",
    "METAQUOTES", "MULTIBANK", "NORDFX", "ORBEX", "PEPPERSTONE", "PUPRIME",
    "ROBOFOREX", "SCOPE", "SKILLING", "SWISSQUOTE", "TAUREX", "TENEX",
    "THINKMARKETS", "TICKMILL", "TMGM", "ULTIMA", "VALETAX", "VANTAGE",
    "WELTRADE", "WINDSOR", "XM", "ZEROMARKETS",
)

/**
 * Drops spaces and punctuation, so "FP Markets" and "fp-markets" both become "fpmarkets".
 */
private fun logoKey(value: String): String =
    value.lowercase().filter { it.isLetterOrDigit() }

/**
 * Splits on runs outside a-z and 0-9, so non-ASCII letters act as separators; "IC Markets-Live"
 * gives ic, markets, live.
 */
private fun logoWords(value: String): List<String> =
    value.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

/**
 * True only when inner appears as a contiguous run in outer; getOrNull makes runs past the end
 * fail instead of throwing, and an empty inner never matches.
 */
private fun containsWords(outer: List<String>, inner: List<String>): Boolean =
    inner.isNotEmpty() && outer.indices.any { start ->
        inner.indices.all { offset -> outer.getOrNull(start + offset) == inner[offset] }
    }

fun brokerLogoCode(name: String, code: String? = null): String? {
    // Blank inputs are dropped, so with both blank nothing can match and null is returned.
    val values = listOfNotNull(code, name)
        .filter { it.isNotBlank() }
    return LOCAL_BROKERS
        .asSequence()
        .filter { it.code in BROKER_LOGO_CODES }
        .flatMap { broker ->
            (listOf(broker.code, broker.name) + broker.aliases)
                .asSequence()
                .filter { logoKey(it).isNotEmpty() && logoKey(it) != "demo" }
                .map { identity -> broker.code to identity }
        }
        .mapNotNull { (brokerCode, identity) ->
            val directMatch = values.any { value ->
                logoKey(value) == logoKey(identity) ||
                    containsWords(logoWords(value), logoWords(identity))
            }
            // Scores by normalised identity length, so "pepperstone" (11) beats "xm" (2) when both
            // match; on equal scores maxByOrNull keeps the first.
            if (directMatch) brokerCode to logoKey(identity).length else null
        }
        .maxByOrNull { it.second }
        ?.first
}

// Falls back to a prefix match of the server name's first word, e.g.
// "AdmiralsGroup-MT5 Live 04", against broker identities of at least
// four characters.
fun brokerLogoCodeForServer(serverName: String): String? {
    // A match from brokerLogoCode takes precedence over the prefix fallback.
    brokerLogoCode(serverName)?.let { return it }
    // Only the first word is compared; "ICMarketsSC-Demo" gives "icmarketssc", which an identity
    // "icmarkets" would prefix-match.
    val server = logoWords(serverName).firstOrNull() ?: return null

    return LOCAL_BROKERS
        .asSequence()
        .filter { it.code in BROKER_LOGO_CODES }
        .flatMap { broker ->
            (listOf(broker.code, broker.name) + broker.aliases)
                .asSequence()
                .map { logoKey(it) }
                .filter { it.length >= 4 && it != "demo" }
                .map { identity -> broker.code to identity }
        }
        .filter { (_, identity) -> server.startsWith(identity) }
        .maxByOrNull { (_, identity) -> identity.length }
        ?.first
}
