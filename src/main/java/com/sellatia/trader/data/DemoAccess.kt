/*
 * Groups a demo user's credentials, account summary, starting capital and an optional warning.
 */
package com.sellatia.trader.data

data class DemoAccess(
  val user: AuthUser,
  val email: String,
  val password: String,
  val account: TradingAccountSummary,
  val startingCapital: String,
  val warning: String?,
)
