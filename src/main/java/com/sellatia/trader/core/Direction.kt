/*
 * Trade side, with sign +1 for BUY and -1 for SELL.
 */
package com.sellatia.trader.core

enum class Direction(val sign: Int, val label: String) {
    BUY(1, "BUY"),
    SELL(-1, "SELL")
}
