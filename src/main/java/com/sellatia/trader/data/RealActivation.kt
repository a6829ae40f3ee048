package com.sellatia.trader.data

/** Where a connection stands with the KAVIX activation for real money. */
enum class RealActivation { NOT_NEEDED, PENDING_KAVIX, ACTIVE }

object RealActivationRules {
    /**
     * The server's state word wins when it names one of [RealActivation] (any case); otherwise a
     * REAL row that still requires activation is pending, and every other row needs none.
     */
    fun of(row: MetaApiConnectionRow): RealActivation =
        RealActivation.entries.firstOrNull { it.name.equals(row.realActivation, ignoreCase = true) }
            ?: if (row.realBlocked) RealActivation.PENDING_KAVIX else RealActivation.NOT_NEEDED

    /**
     * The things still needed, read from the server's activation message (split on commas,
     * semicolons, line breaks and "and"). Without a message the paid plan is the one need.
     */
    fun missing(detail: String?): List<String> =
        detail.orEmpty().split(',', ';', '\n').flatMap { it.split(" and ") }
            .map { it.trim().trimEnd('.') }.filter { it.isNotBlank() }
            .ifEmpty { listOf("a paid KAVIX plan") }
}
