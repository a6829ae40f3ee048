package com.sellatia.trader.ui.client

import kotlin.Pair

/** Win/loss streaks and best/worst day. */
internal class Streaks(
    /** Longest run of consecutive winning days. */
    val longestWin: Int,
    /** Longest run of consecutive losing days. */
    val longestLoss: Int,
    val current: Int,
    val bestDay: Pair<String, Double>,
    val worstDay: Pair<String, Double>,
    /** Average per active trading day, or null when there is none. */
    val perActiveDay: Double?,
)
