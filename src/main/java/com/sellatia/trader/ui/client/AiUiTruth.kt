package com.sellatia.trader.ui.client

/** Projection of the AI trader surface for the UI: account connection, AI mode,
 *  execution capability and the blockers that apply. */
data class AiUiTruth(
    val accountConnected: Boolean,
    val aiMode: String,
    val executionCapability: String,
    val blockers: List<String>
)
