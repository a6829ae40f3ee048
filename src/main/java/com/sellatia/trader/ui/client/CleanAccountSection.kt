/*
 * Builds one settings card from ClientState, turning its fields into short labels for the
 * appearance, notification, plan, package and support rows. Taps are passed straight to the
 * caller's callbacks, so this composable keeps no state of its own. The theme switch reports a new
 * ThemePreference through onThemeChange, and the caller must pass the updated theme back for the
 * selection to change.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.PlanGate
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.ui.fxText

/** Settings section: appearance, account rows and public pages. */
@Composable
fun CleanAccountSection(
    state: ClientState,
    onOpenAlerts: () -> Unit, onOpenSecurity: () -> Unit,
    onOpenPlans: () -> Unit, onOpenPackages: () -> Unit,
    onOpenLiveHelp: () -> Unit,
    onOpenTerminal: () -> Unit, onOpenGuide: () -> Unit, onOpenHowTo: () -> Unit, onOpenTerms: () -> Unit,
    theme: ThemePreference, onThemeChange: (ThemePreference) -> Unit
) {
    // One card; rows are separated by hairlines (Rule).
    InsetGroup {
        // Appearance
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Appearance", color = fxText, fontSize = 15.sp, modifier = Modifier.weight(1f))
            val opts = listOf("Light", "Dark", "Auto")
            // Maps the preference to one of the segment labels; the lambda on the next line maps
            // the label back, so both mappings must change together.
            val sel = when (theme) { ThemePreference.LIGHT -> "Light"; ThemePreference.DARK -> "Dark"; ThemePreference.SYSTEM -> "Auto" }
            // Any label other than "Light" or "Dark" falls to SYSTEM, so "Auto" selects SYSTEM.
            Segmented(opts, sel, { onThemeChange(when (it) { "Light" -> ThemePreference.LIGHT; "Dark" -> ThemePreference.DARK; else -> ThemePreference.SYSTEM }) }, modifier = Modifier.width(180.dp))
        }
        Rule()

        // Account
        InsetRow("Notifications",
            when { state.notificationsUnavailable -> "Unavailable"; state.unreadNotifications > 0 -> "${state.unreadNotifications} new"; else -> "On" },
            showChevron = true, onClick = onOpenAlerts)
        Rule()
        InsetRow("Security", subtext = "Devices, sessions and password", showChevron = true, onClick = onOpenSecurity)
        Rule()
        val planGate = state.planGate
        // Trial and Pending are matched by type, NeedsPlan by equality; e.g. a trial with no
        // subscription reads "Plan · free trial", and any other gate with a null subscription
        // shows "—".
        val planValue = when (planGate) {
            is PlanGate.Trial -> "${state.subscription?.planName ?: "Plan"} · free trial"
            is PlanGate.Pending -> "Requested"
            PlanGate.NeedsPlan -> "Choose a plan"
            else -> state.subscription?.planName ?: "—"
        }
        InsetRow("Plan", planValue, badge = { Text("PLAN", color = fxText, fontSize = 11.sp) }, showChevron = true, onClick = onOpenPlans)
        // For example, a package code of "AI_LOW_RISK" is shown as "AI Low Risk", and a null
        // autopilot or package code shows "—".
        Rule()
        // Package codes are words joined by '_'; "AI" keeps its case, other words are capitalised.
        InsetRow("Risk packages", state.autopilot?.packageCode?.split('_')?.joinToString(" ") { w -> if (w == "AI") w else w.lowercase().replaceFirstChar { c -> c.uppercase() } } ?: "—", showChevron = true, onClick = onOpenPackages)
        Rule()
        // The value is null when supportUnread is zero or below, so the row then shows only its
        // subtext and badge.
        InsetRow("Live chat & call",
            subtext = "KAVIX AI, the KAVIX team, a voice call "
                + "or WhatsApp",
            showChevron = true, badge = { Text("LIVE", color = fxText, fontSize = 11.sp) }, onClick = onOpenLiveHelp,
            value = if (state.supportUnread > 0) "${state.supportUnread} new" else null)

        // Public pages
        Rule()
        // These public-page rows read nothing from state and only forward taps.
        InsetRow("KAVIX Terminal", subtext = "Free cloud demo · watch how KAVIX trades · same login", showChevron = true, badge = { Text("FREE", color = fxText, fontSize = 11.sp) }, onClick = onOpenTerminal)
        Rule()
        InsetRow("User guide & tour", subtext = "Nine topics, and the tour of every button", showChevron = true, onClick = onOpenGuide)
        Rule()
        InsetRow("How to use KAVIX", showChevron = true, onClick = onOpenHowTo)
        Rule()
        InsetRow("Terms & risk disclosure", showChevron = true, onClick = onOpenTerms)
    }
}
