package com.sellatia.trader.data

/**
 * The MT5 button's text and whether it is drawn as the primary button.
 */
data class HomeConnectButton(val label: String, val primary: Boolean)
