package com.sellatia.trader.data

/**
 * Home «one next action»: the single card Home shows for the customer's next step.
 */
enum class HomeCard {
    CHOOSE_PLAN,

    PLAN_PENDING,

    CONNECT_MT5,

    WAITING_ACTIVATION,

    RECONNECTING,

    TURN_ON_AUTOPILOT
}
