/*
 * Pairs an optional raw profile JSON with an optional server record preview.
 */
package com.sellatia.trader.data

import org.json.JSONObject

data class RiskProfileRead(
  val profile: JSONObject?,
  val serverRecord: ServerRecordPreview?,
)
