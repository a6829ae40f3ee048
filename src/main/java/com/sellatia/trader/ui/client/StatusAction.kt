package com.sellatia.trader.ui.client

/** What a StatusNotice's button asks the member to do next. */
internal enum class StatusAction { PLANS, CONNECT, START_PATH, NONE }
