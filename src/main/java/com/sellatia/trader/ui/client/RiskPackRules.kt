package com.sellatia.trader.ui.client

import com.sellatia.trader.data.RiskPack

// Tier gating for risk packs: a pack may be picked only while its per-trade risk fits
// the plan's ceiling. planCap null = no cap; an unparseable risk value is allowed too.
internal object RiskPackRules {
    fun allowed(pack: RiskPack, planCap: Double?): Boolean {
        if (planCap == null) return true
        val pct = pack.riskPerTradePct.toDoubleOrNull() ?: return true
        // The 1e-9 slack keeps a pack exactly at the cap allowed: cap 1.0 with "1.0" passes.
        return pct <= planCap + 1e-9
    }
}
