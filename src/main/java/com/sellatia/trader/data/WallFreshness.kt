package com.sellatia.trader.data

/** Freshness of the quoted data; unknown values map to UNAVAILABLE. */
enum class WallFreshness {
    FRESH, AGING, STALE, UNAVAILABLE;

    companion object {
        /**
         * Matching is exact and case-sensitive on the enum name. Null or "fresh" yields
         * UNAVAILABLE.
         */
        fun from(raw: String?): WallFreshness =
            entries.firstOrNull { it.name == raw } ?: UNAVAILABLE
    }
}
