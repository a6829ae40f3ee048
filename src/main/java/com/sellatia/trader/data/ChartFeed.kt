/*
 * Two chart feed choices: TERMINAL or KAVIX.
 */
package com.sellatia.trader.data

enum class ChartFeed { TERMINAL, KAVIX }
