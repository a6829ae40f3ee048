package com.sellatia.trader.ui.client

import com.sellatia.trader.data.ConsentTerms
import com.sellatia.trader.data.MetaApiConnectionRow
import com.sellatia.trader.data.MetaOnboardingStep

/** Display state for the client Connect screen. */
data class MetaOnboardingUi(
    val step: MetaOnboardingStep,
    val connection: MetaApiConnectionRow,
    // consent
    val terms: ConsentTerms? = null,
    val termsError: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val autopilotOn: Boolean = false,
    // risk-profile step
    val riskLoaded: Boolean = false,
    val riskAccountId: String? = null,
    val riskProfileJson: String? = null,
    val riskPackage: String? = null,
    val riskPct: Double? = null,
    val riskSaved: Boolean = false,
    val planCap: Double? = null,
)
