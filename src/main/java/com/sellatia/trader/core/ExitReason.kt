/*
 * Why a trade closed, each reason with a display label.
 */
package com.sellatia.trader.core

enum class ExitReason(val label: String) {
    TAKE_PROFIT("Target hit"),
    STOP_LOSS("Stop hit"),
    TRAILING_STOP("Trailed out"),
    MANUAL("Closed manually"),
    RISK_HALT("Risk halt")
}
