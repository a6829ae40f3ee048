/*
 * Enumerates ten activity states, from idle and scanning through setup rejection, risk approval
 * and open or closed positions, to unavailable.
 */
package com.sellatia.trader.data

enum class KavixActivity {
  IDLE,
  SCANNING,
  ANALYSING,
  SETUP_REJECTED,
  PLAN_READY,
  RISK_APPROVED,
  POSITION_OPEN,
  MONITORING,
  POSITION_CLOSED,
  UNAVAILABLE,
}
