package com.sellatia.trader.data

/** The AI's verdict: BUY, SELL or NO_TRADE. */
enum class AiDecision { BUY, SELL, NO_TRADE }
