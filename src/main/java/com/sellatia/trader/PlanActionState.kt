/*
 * Tracks one plan action, a request or a trial, by plan code, with its busy flag, receipt and
 * error.
 */
package com.sellatia.trader

import com.sellatia.trader.data.PlanRequestReceipt
import com.sellatia.trader.data.TrialReceipt

data class PlanActionState(
    val planCode: String,
    val kind: Kind,
    val busy: Boolean = false,
    val receipt: PlanRequestReceipt? = null,
    val trial: TrialReceipt? = null,
    val error: String? = null,
) {
    enum class Kind { REQUEST, TRIAL }
}
