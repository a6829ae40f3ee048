/*
 * Five private categories, each carrying its display label, ALL first.
 */
package com.sellatia.trader.ui.client

private enum class Kind(val label: String) { ALL("All"), SCANS("Scans"), CHECKS("Checks"), TRADES("Trades"), ISSUES("Issues") }
