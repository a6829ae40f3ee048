package com.sellatia.trader.ui.client

/** Status-pill color schemes. */
enum class PillTone { ACTIVE, WAITING, OFF, REAL, DEMO, PAID, DUE }
