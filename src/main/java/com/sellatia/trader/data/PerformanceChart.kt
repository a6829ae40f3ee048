package com.sellatia.trader.data

/** Performance chart kinds, stored as a preference by name. */
enum class PerformanceChart(val label: String) {
    GROWTH("Growth"),
    PNL("P&L"),
    DAILY("Daily");

    companion object {
        val DEFAULT = PNL
        /**
         * Matches by name, not label; null or unknown values give PNL.
         */
        fun fromPref(value: String?): PerformanceChart =
            entries.firstOrNull { it.name == value } ?: DEFAULT
    }
}
