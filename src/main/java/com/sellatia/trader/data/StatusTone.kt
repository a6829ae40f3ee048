package com.sellatia.trader.data

/**
 * What tone a piece of status is shown in.
 */
enum class StatusTone { DONE, WAITING, MISSING }
