/*
 * Declares a closed set of exactly three actions: BUY, SELL and HOLD.
 */
package com.sellatia.trader.core

enum class SignalAction { BUY, SELL, HOLD }
