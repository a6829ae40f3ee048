package com.sellatia.trader.core

/** The active agent config plus the trader's own objective. */
data class AgentSettings(
    val config: AgentConfig,
    val objective: Objective = Objective.NONE,
)
