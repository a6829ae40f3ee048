package com.sellatia.trader.data

/** Which account the shell is currently showing — the real account or the demo. */
enum class AccountView { REAL, DEMO }
