package com.sellatia.trader

import com.sellatia.trader.core.SetupWizard
import com.sellatia.trader.data.ConsentTerms

/**
 * The guided-setup flow's in-progress state. [step] is the current [SetupWizard.Step]. Everything
 * else is the wizard's working data: the claimed [planCode]; the chosen risk profile
 * ([riskPct], [riskSaved]); the linked account ([connectionId]); the fetched [terms] and the last
 * terms failure; [busy] (a request in flight) and [error] (the last failure).
 */
data class SetupState(
    val step: SetupWizard.Step,
    val busy: Boolean = false,
    val error: String? = null,
    /** The plan code the setup is working with. */
    val planCode: String? = null,
    /** The currently selected risk-per-trade, in percent. */
    val riskPct: Double = 1.0,
    /** True while the risk value is being edited. */
    val riskEditing: Boolean = false,
    /** True once the chosen risk is saved. Points at [riskAccountId]. */
    val riskSaved: Boolean = false,
    /** The account whose limits are saved. */
    val riskAccountId: String? = null,
    /** The saved risk profile as JSON, or null when unsaved. */
    val riskProfileJson: String? = null,
    /** The package, balance and currency shown beside the chosen risk %. */
    val riskPackage: String? = null,
    val riskBalance: String? = null,
    val riskCurrency: String? = null,
    /** The consent terms, null until they are fetched. */
    val terms: ConsentTerms? = null,
    /** The last failure fetching the terms, or null. */
    val termsError: String? = null,
    /** The id of the linked account. */
    val connectionId: String? = null,
    val autopilotOn: Boolean = false,
    /** A notice for the enable-autopilot action, else null. */
    val autopilotNotice: String? = null,
    /** Steps the buyer skipped. */
    val skipped: Set<SetupWizard.Step> = emptySet(),
)
