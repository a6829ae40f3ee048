/*
 * Names five stages in declared order: choosing a plan, awaiting payment, connecting MT5, turning
 * on and running.
 */
package com.sellatia.trader.data

enum class JourneyStage {
  CHOOSE_PLAN,
  WAITING_PAYMENT,
  CONNECT_MT5,
  TURN_ON,
  RUNNING,
}
