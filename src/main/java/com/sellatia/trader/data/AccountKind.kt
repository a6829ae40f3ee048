package com.sellatia.trader.data

/**
 * The account kinds KAVIX can name. "MT5 account" is the fallback for rows
 * whose type flag is missing or unknown, so an account is never labelled more
 * than the data supports.
 */
enum class AccountKind { TERMINAL_DEMO, MT5_DEMO, REAL_MT5, MT5 }
