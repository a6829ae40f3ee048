/*
 * Immutable record of one scan run, bundling its universe, risk, plan evidence and rejection lists
 * with timing and verdict strings.
 */
package com.sellatia.trader.data

/**
 * Timestamps stay plain strings, so callers must parse them, and noTrade and failed share one
 * rejection type.
 */
data class BrokerAiScan(val mode: String,
                        val connectionId: String,
                        val timeframe: String,
                        val startedAt: String,
                        val completedAt: String,
                        val verdict: String,
                        val dataSource: String,
                        val universe: BrokerAiUniverse,
                        val risk: BrokerAiRisk,
                        val plans: List<BrokerAiPlanEvidence>,
                        val noTrade: List<BrokerAiRejection>,
                        val failed: List<BrokerAiRejection>,
                        val concludedNoOpportunity: Boolean)
