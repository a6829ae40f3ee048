/*
 * Shows a simulated-account hub in Jetpack Compose: a scrolling list of account sections, and a
 * tap on one swaps the list for that section's detail list. The open section is held as its enum
 * name in saveable state. AccountHubSectionRow writes that name, AccountHubScreen reads it to
 * choose between hub and detail, and Back clears it before leaving the screen. AccountHubDetail
 * turns each section into one or more lazy-list items built from shared pieces such as DetailCard,
 * HubAction and HubHeader, with figures taken from PhaseAState, TraderUiState and Branding. Theme
 * choices go up through onThemeChange, while the notification switches keep only local state.
 */
package com.sellatia.trader.ui.phasea

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.TraderUiState
import com.sellatia.trader.brand.Branding
import com.sellatia.trader.core.Fmt
import com.sellatia.trader.core.Objective
import com.sellatia.trader.core.SubscriptionPlans
import com.sellatia.trader.core.UserGuide
import com.sellatia.trader.data.BackendState
import com.sellatia.trader.data.AccountHubSection
import com.sellatia.trader.data.PhaseAState
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.ui.FxCard
import com.sellatia.trader.ui.FxDisclaimer
import com.sellatia.trader.ui.SimulationFootnote
import com.sellatia.trader.ui.KeyValueRow
import com.sellatia.trader.ui.Pill
import com.sellatia.trader.ui.SectionTitle
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBackground
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurfaceAlt
import com.sellatia.trader.ui.fxText

@Composable
fun AccountHubScreen(
    state: TraderUiState,
    phaseA: PhaseAState,
    theme: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    onBack: () -> Unit,
) {
    // Holds the open section's enum name, or null while the hub list is showing; rememberSaveable
    // keeps it through configuration changes, so a rotated device stays on the same section.
    val sectionName = rememberSaveable { mutableStateOf<String?>(null) }
    // valueOf throws IllegalArgumentException for a name that matches no entry, and runCatching
    // turns that into null, so the hub list shows instead of a crash; for example "PROFILE"
    // resolves to PROFILE, and any other unmatched text resolves to null.
    val section = sectionName.value?.let { name -> runCatching { AccountHubSection.valueOf(name) }.getOrNull() }
    // Back closes an open section first, then leaves the hub.
    BackHandler { if (section == null) onBack() else sectionName.value = null }
    // The detail list replaces the hub completely, and the early return keeps the hub list from
    // also being laid out; the detail's close callback clears the name just as Back does.
    if (section != null) {
        AccountHubDetail(section, state, phaseA, theme, onThemeChange) { sectionName.value = null }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(fxBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { HubTopBar(onBack) }
        item { HubOverview(phaseA) }
        // Rows are keyed by enum name, so each row keeps its identity if the order of entries
        // changes; each row gets the full entry list and its own index and looks its section up
        // again from those.
        items(AccountHubSection.entries, key = { it.name }) { sectionItem ->
            AccountHubSectionRow(AccountHubSection.entries, AccountHubSection.entries.indexOf(sectionItem), sectionName)
        }
        item { AccountHubFooter() }
    }
}

@Composable
private fun AccountHubDetail(
    section: AccountHubSection,
    state: TraderUiState,
    phaseA: PhaseAState,
    theme: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    onBack: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(fxBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { DetailHeader(section, onBack) }
        // FUNDS and SUPPORT each add two items, APPEARANCE adds one item per theme and
        // SUBSCRIPTION adds a variable number through subscriptionItems; every other section adds
        // a single item below the header.
        when (section) {
            AccountHubSection.PROFILE -> item { ProfileSection() }
            AccountHubSection.TRADING_ACCOUNTS -> item { TradingAccountsList(phaseA) }
            AccountHubSection.FUNDS -> {
                item { FundsSummary() }
                item { FundsActions() }
            }
            AccountHubSection.SECURITY -> item { SecuritySection() }
            // The card whose choice equals the current theme is marked selected; a tap only
            // reports the choice upward, so the highlight moves only once the caller passes the
            // new theme back in.
            AccountHubSection.APPEARANCE -> items(ThemePreference.entries) { choice -> ThemeChoice(choice, choice == theme) { onThemeChange(choice) } }
            AccountHubSection.NOTIFICATIONS -> item { NotificationSettings() }
            AccountHubSection.SUPPORT -> {
                item { SupportContact() }
                item { SupportFaq() }
            }
            AccountHubSection.KYC -> item { KycSection() }
            // Passes this LazyListScope so the helper can add several separate items; the package
            // name shown is the config's display name.
            AccountHubSection.SUBSCRIPTION -> subscriptionItems(this, state.config.displayName)
            AccountHubSection.PREFERENCES -> item { PreferencesList(state) }
            AccountHubSection.LEGAL -> item { LegalSection() }
            AccountHubSection.ACCOUNT_CONTROLS -> item { AccountControlsSection() }
        }
    }
}

@Composable
internal fun HubHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Modifier order matters here: size sets a 28dp box, clickable makes that whole box the
        // tap target, and the later 4dp padding only insets the drawn icon.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = fxText,
            modifier = Modifier
                .size(28.dp)
                .clickable(onClick = onBack)
                .padding(4.dp),
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(title, color = fxText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = fxMuted, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun DetailCard(title: String, rows: List<Pair<String, String>>) {
    // Rows are drawn in list order beneath the title; an empty list gives a card with just the
    // title and spacer.
    FxCard {
        Column {
            SectionTitle(title)
            Spacer(Modifier.height(6.dp))
            rows.forEach { (key, value) -> KeyValueRow(key, value) }
        }
    }
}

@Composable
private fun HubAction(title: String, subtitle: String, color: Color) {
    // The outer vertical padding sits outside the rounded background and leaves a 4dp gap between
    // stacked actions, while the inner 12dp pads the content; the row has no click handling of its
    // own, so callers such as SupportContact wrap it to make it tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(fxSurfaceAlt, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = fxMuted, fontSize = 12.5.sp)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = fxFaint)
    }
}

@Composable
internal fun ThemeChoice(choice: ThemePreference, selected: Boolean, onClick: () -> Unit) {
    // The card border, the icon tint and the pill all switch on the same selected flag.
    FxCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), border = if (selected) fxAccent else fxBorder) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.DarkMode, contentDescription = null, tint = if (selected) fxAccent else fxMuted)
            // Turns the enum name into a display label by lowercasing it and capitalising the
            // first letter, so an entry named DARK would read "Dark".
            Text(choice.name.lowercase().replaceFirstChar { it.uppercase() }, modifier = Modifier.weight(1f).padding(start = 12.dp), color = fxText, fontWeight = FontWeight.SemiBold)
            Pill(if (selected) "SELECTED" else "CHOOSE", if (selected) fxBull else fxMuted, fontSize = 8)
        }
    }
}

@Composable
internal fun NotificationSettings() {
    // Five flags are paired by index with the five labels below, so both lists must keep the same
    // length. They use remember rather than rememberSaveable, so toggles reset when the section is
    // left or the screen is recreated.
    var values by remember { mutableStateOf(listOf(true, true, false, true, true)) }
    val labels = listOf("AI opportunity alerts", "Trade updates", "Price alerts", "Financial alerts", "Security alerts")
    FxCard {
        Column {
            labels.forEachIndexed { index, label ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, modifier = Modifier.weight(1f), color = fxText, fontSize = 14.sp)
                    // Builds a new list with the one flag changed instead of mutating in place;
                    // assigning a new instance is what makes the state register a change and
                    // recompose the switches.
                    Switch(checked = values[index], onCheckedChange = { checked -> values = values.toMutableList().also { it[index] = checked } })
                }
            }
            Text("Alert delivery will begin when notifications are ready for your account.", color = fxFaint, fontSize = 12.5.sp)
        }
    }
}

/**
 * As an expression, this when must cover every AccountHubSection entry, so a new entry will not
 * compile until it is given an icon here.
 */
internal fun sectionIcon(section: AccountHubSection): ImageVector = when (section) {
    AccountHubSection.PROFILE -> Icons.Filled.Person
    AccountHubSection.TRADING_ACCOUNTS -> Icons.Filled.AccountBalance
    AccountHubSection.FUNDS -> Icons.Filled.CreditCard
    AccountHubSection.SECURITY -> Icons.Filled.Security
    AccountHubSection.APPEARANCE -> Icons.Filled.DarkMode
    AccountHubSection.NOTIFICATIONS -> Icons.Filled.Notifications
    AccountHubSection.SUPPORT -> Icons.AutoMirrored.Filled.Help
    AccountHubSection.KYC -> Icons.Filled.VerifiedUser
    AccountHubSection.SUBSCRIPTION -> Icons.Filled.Badge
    AccountHubSection.PREFERENCES -> Icons.Filled.Language
    AccountHubSection.LEGAL -> Icons.Filled.Description
    AccountHubSection.ACCOUNT_CONTROLS -> Icons.Filled.Settings
}

@Composable
private fun HubTopBar(onBack: () -> Unit) {
    HubHeader("Account", "Simulated account · settings and help", onBack)
}

/** What the terminal is connected to: the market-data backend and its AI service. */
@Composable
private fun HubOverview(phaseA: PhaseAState) {
    FxCard(Modifier.fillMaxWidth()) {
        SectionTitle(Branding.PRODUCT_NAME, Branding.getModeLabel())
        Spacer(Modifier.height(6.dp))
        KeyValueRow("Market data", backendLabel(phaseA.backendState))
        // The single backendHealthy flag drives both the label and its colour, bull colour when
        // healthy and muted otherwise.
        KeyValueRow("AI service", if (phaseA.backendHealthy) "Healthy" else "Unavailable", if (phaseA.backendHealthy) fxBull else fxMuted)
        // The last-update row is left out entirely while updatedAt is null, rather than showing an
        // empty value.
        phaseA.updatedAt?.let { KeyValueRow("Last update", Fmt.clock(it)) }
    }
}

/** One hub entry; a tap stores the entry's name, which opens its section. */
@Composable
private fun AccountHubSectionRow(entries: List<AccountHubSection>, index: Int, sectionName: MutableState<String?>) {
    // The index must fall inside entries or this lookup throws; AccountHubScreen derives it from
    // the same list, so it always matches.
    val section = entries[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(fxSurfaceAlt, RoundedCornerShape(12.dp))
            .clickable { sectionName.value = section.name }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(sectionIcon(section), contentDescription = null, tint = fxAccent, modifier = Modifier.size(20.dp))
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(section.title, color = fxText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(section.summary, color = fxMuted, fontSize = 12.5.sp)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = fxFaint)
    }
}

@Composable
private fun AccountHubFooter() {
    SimulationFootnote(Modifier.padding(top = 6.dp))
}

@Composable
private fun DetailHeader(section: AccountHubSection, onBack: () -> Unit) {
    HubHeader(section.title, section.summary, onBack)
}

@Composable
private fun ProfileSection() {
    DetailCard("Profile", listOf("Account" to "Simulated trader", "Mode" to Branding.getModeLabel(), "Sign-in" to "Not needed in simulation"))
}

@Composable
private fun TradingAccountsList(phaseA: PhaseAState) {
    DetailCard(
        "Simulated account",
        listOf(
            "Funds" to "Virtual ${Branding.CURRENCY_CODE}",
            "Market data" to backendLabel(phaseA.backendState),
            "Symbols quoted" to phaseA.markets.size.toString(),
            "Session" to phaseA.session.ifBlank { "—" },
        ),
    )
}

@Composable
private fun FundsSummary() {
    // Both values are fixed Branding constants, so the card does not change as simulated trades
    // run.
    DetailCard("Funds", listOf("Currency" to Branding.CURRENCY_CODE, "Starting balance" to Fmt.usd(Branding.DEMO_STARTING_BALANCE)))
}

@Composable
private fun FundsActions() {
    Column {
        // Both actions are drawn in the muted colour and have no tap handling, so they only
        // explain why the option is missing.
        HubAction("Deposit", "Not available: a simulated account holds virtual funds only", fxMuted)
        HubAction("Withdraw", "Not available: nothing real is held", fxMuted)
    }
}

@Composable
private fun SecuritySection() {
    DetailCard("Security", listOf("Password" to "None stored", "Broker credentials" to "None stored", "Session" to "This device only"))
}

@Composable
private fun SupportContact() {
    val uriHandler = LocalUriHandler.current
    // The clickable Column makes the whole help-centre action open the support URL through the
    // platform's URI handler.
    Column(Modifier.clickable { uriHandler.openUri(Branding.SUPPORT_URL) }) {
        HubAction("Help centre", Branding.SUPPORT_URL, fxAccent)
    }
}

@Composable
private fun SupportFaq() {
    FxCard(Modifier.fillMaxWidth()) {
        SectionTitle("FAQ")
        // Each topic adds a bold title, followed by one muted paragraph per entry in its body, in
        // order.
        UserGuide.topics.forEach { topic ->
            Text(topic.title, color = fxText, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
            topic.body.forEach { Text(it, color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp) }
        }
    }
}

@Composable
private fun KycSection() {
    DetailCard("Identity verification", listOf("Status" to "Not required for a simulated account"))
}

/** The active agent package, the plan disclosure and the trading styles on offer. */
private fun subscriptionItems(scope: LazyListScope, packageName: String) {
    // The first item names the active agent package; the disclosure and one card per trading style
    // follow as separate lazy items.
    scope.item { DetailCard("Current agent", listOf("Package" to packageName, "Billing" to "None — simulated")) }
    scope.item { FxDisclaimer(SubscriptionPlans.DISCLOSURE) }
    scope.items(SubscriptionPlans.TRADING_STYLES) { style ->
        DetailCard(style.name, listOf("Risk" to style.riskRange, "Horizon" to style.horizon, "Note" to style.note))
    }
}

@Composable
private fun PreferencesList(state: TraderUiState) {
    DetailCard(
        "Preferences",
        listOf(
            "Currency" to Branding.CURRENCY_CODE,
            "USD/INR rate" to Fmt.decimals(state.config.usdInr, 2),
            "Instruments" to state.config.instruments.size.toString(),
            "Behaviour" to state.config.behaviour.label,
            "Risk per trade" to Fmt.pct(state.config.riskPerTradePct, 1),
        ),
    )
}

@Composable
private fun LegalSection() {
    val uriHandler = LocalUriHandler.current
    FxCard(Modifier.fillMaxWidth()) {
        SectionTitle("Legal")
        Spacer(Modifier.height(6.dp))
        Text(Objective.DISCLAIMER, color = fxMuted, fontSize = 13.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(10.dp))
        SimulationFootnote()
        // Only the link text opens the risk disclosure; the top padding comes before clickable, so
        // the 10dp gap above the text is not part of the tap target.
        Text("Risk disclosure", color = fxAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 10.dp).clickable { uriHandler.openUri(Branding.RISK_DISCLOSURE_URL) })
    }
}

@Composable
private fun AccountControlsSection() {
    DetailCard("Account controls", listOf("Sign out" to "No sign-in in simulation", "Data" to "Held in memory for this session"))
}

/**
 * Shared by the overview card and the trading-accounts card, so both always show the same wording
 * for the market-data connection; the offline fallback state reads as simulated rather than as an
 * error.
 */
private fun backendLabel(state: BackendState): String = when (state) {
    BackendState.CONNECTING -> "Connecting"
    BackendState.CONNECTED -> "Connected"
    BackendState.OFFLINE_FALLBACK -> "Offline — simulated"
    BackendState.ERROR -> "Error"
}
