/*
 * Pairs a reply text with an optional topic and a human-handoff flag.
 */
package com.sellatia.trader.core

data class SupportAnswer(val topic: SupportTopic?, val text: String, val handedToHuman: Boolean)
