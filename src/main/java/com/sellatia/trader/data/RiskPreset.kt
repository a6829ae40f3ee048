/*
 * One selectable risk level: its percentage, whether the plan allows it, and a hint.
 */
package com.sellatia.trader.data

data class RiskPreset(
  val key: String,
  val label: String,
  val pct: Double,
  val available: Boolean,
  val hint: String,
)
