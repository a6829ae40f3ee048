package com.sellatia.trader.core

/** One line of the bot's activity log, stamped with the engine time (epoch ms). */
data class BotEvent(
    val time: Long,
    val kind: Kind,
    val title: String,
    val detail: String,
) {
    enum class Kind { INFO, OPEN, CLOSE_WIN, CLOSE_LOSS, WARNING }
}
