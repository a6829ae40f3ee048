/*
 * Holds one risk check result as code, status and detail strings.
 */
package com.sellatia.trader.data

data class BrokerAiRiskCheck(val code: String, val status: String, val detail: String)
