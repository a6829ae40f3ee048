package com.sellatia.trader.data

/** A risk-gate reason: its code, detail and outcome. */
data class RiskReason(
  val code: String,
  val detail: String,
  val outcome: String,
)
