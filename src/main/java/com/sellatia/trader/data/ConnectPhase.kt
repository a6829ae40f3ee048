package com.sellatia.trader.data

/** The stage of the MT5 connect as the UI should present it. */
enum class ConnectPhase { IDLE, SENDING, CONNECTING, CONNECTED, FAILED }
