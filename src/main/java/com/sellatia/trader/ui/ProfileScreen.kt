/*
 * Draws a scrollable profile page from a ClientState snapshot and reports each user action back
 * through the callbacks and ConnectActions passed in, so it holds no state of its own beyond
 * scroll position. ProfileScreen stacks sections in a fixed order: identity, account, appearance,
 * plan, trading style, broker connection, about, help and sign-out. Each section is made from the
 * private row helpers below, and every helper ends with a one-pixel rule, so stacked rows need no
 * separate dividers. When a connection flow is present in the state, that flow's screen is drawn
 * in place of the whole page.
 */
package com.sellatia.trader.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.R
import com.sellatia.trader.brand.Branding
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.ui.client.BrokerConnectionPanel
import com.sellatia.trader.ui.client.ConnectActions
import com.sellatia.trader.ui.client.ConnectMt5Screen
import com.sellatia.trader.ui.mt5.mt5

@Composable
fun ProfileScreen(
    state: ClientState,
    theme: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    onOpenSupport: () -> Unit,
    connect: ConnectActions,
    modifier: Modifier = Modifier,
) {
    val c = mt5
    val uriHandler = LocalUriHandler.current
    // While the MT5 connection flow is open it replaces the profile UI.
    if (state.connectFlow != null) {
        // Returning here means the BackHandler and the profile column below are not composed while
        // the flow is open, so this screen's back handling is inactive during it.
        ConnectMt5Screen(state.connectFlow, connect, connect.onClose)
        return
    }
    // This is rendered inline (not as a dialog), so back has to be handled here.
    BackHandler { onBack() }
    // rememberScrollState keeps the scroll offset across recompositions, so state updates do not
    // jump the page back to the top.
    Column(
        modifier
            .fillMaxSize()
            .background(c.ink)
            .verticalScroll(rememberScrollState())
    ) {
        // Header row — a touchable back chip followed by the screen title.
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.header)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip comes before clickable so the press ripple is bounded by the rounded shape, and
            // the padding comes after clickable so the tappable area includes it.
            Row(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onBack() }
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
                    Modifier.size(24.dp), tint = c.text,
                )
                Spacer(Modifier.width(6.dp))
                Text("Back", color = c.text, fontSize = 16.5.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(4.dp))
            Text("Profile", color = c.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        // One-pixel rule separating the header from the identity block.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))

        // Identity block.
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.surface)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val user = state.user
            // Takes the first character of the email and uppercases it, so "ann@example" gives
            // "A"; a null user, a null email or an empty email all fall back to the fixed letter.
            val initial = user?.email?.firstOrNull()?.uppercase() ?: "K"
            Box(
                modifier = Modifier.size(48.dp).background(c.accentFill, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    initial,
                    color = c.onAccentFill,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.size(14.dp))
            // weight(1f) gives this column all the width left after the avatar and spacer, so long
            // emails wrap here instead of pushing other content off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    user?.email ?: "Not signed in",
                    color = c.text,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val status = user?.status
                    // The status chip and its trailing spacer are drawn only when a status is
                    // reported; the environment label is always shown.
                    if (status != null) {
                        Box(
                            Modifier
                                .background(c.surfaceAlt, RoundedCornerShape(3.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) { Text(status, color = c.accent, fontSize = 12.sp, letterSpacing = 0.8.sp) }
                        Spacer(Modifier.size(6.dp))
                    }
                    Text(
                        Branding.environmentLabel,
                        color = c.dim,
                        fontSize = 12.5.sp,
                    )
                }
                // The confirmation line is skipped entirely when signed out, and its text and
                // colour both follow emailVerified.
                if (user != null) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        if (user.emailVerified) "Email confirmed" else "Email not confirmed yet",
                        color = if (user.emailVerified) c.accent else c.warning,
                        fontSize = 12.5.sp,
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))

        // Account.
        SectionHeader("ACCOUNT")
        val account = state.account
        if (account == null) {
            // A server-supplied reason in accountUnavailable takes precedence; the generic text is
            // used only when that is null.
            Note(state.accountUnavailable ?: "No trading account is provisioned for this login yet.")
        } else {
            Field("Account number", account.accountNumber)
            // Clean, named label rather than the raw demo/live token.
            Field("Account type", Branding.environmentPill(account.environment))
            Field("Currency", account.currency)
            // Shown as a ratio, so a leverage of 100 reads "1 : 100".
            Field("Leverage", "1 : ${account.leverage}")
            // In "$$it" the first $ is a literal dollar sign and $it is the template, so a balance
            // of 1250.5 shows "$1250.5"; a missing account state or balance shows a dash.
            Field("Balance", state.accountState?.balance?.let { "$$it" } ?: "—")
            Field("Equity", state.accountState?.equity?.let { "$$it" } ?: "—")
        }
        // Only signals that simulated access exists; no detail about how it works.
        if (state.demoAccess != null) {
            SectionHeader("SIMULATED ACCOUNT ACCESS")
            Note("Simulated access is protected. Use account recovery to sign in on another device.")
        }

        // Appearance — the light/dark switch.
        SectionHeader("APPEARANCE")
        // Each row is marked selected by comparing against the current preference, so exactly one
        // of the three rows is highlighted when theme is DARK, LIGHT or SYSTEM; tapping only
        // reports the choice, and the highlight moves when the caller passes the new theme back
        // in.
        ThemeRow("Dark", Icons.Filled.DarkMode, theme == ThemePreference.DARK) {
            onThemeChange(ThemePreference.DARK)
        }
        ThemeRow("Light", Icons.Filled.LightMode, theme == ThemePreference.LIGHT) {
            onThemeChange(ThemePreference.LIGHT)
        }
        ThemeRow(
            "Follow the phone",
            Icons.Filled.PhoneAndroid,
            theme == ThemePreference.SYSTEM,
        ) {
            onThemeChange(ThemePreference.SYSTEM)
        }

        // Plan.
        SectionHeader("PLAN")
        val subscription = state.subscription
        if (subscription == null) {
            Note("No plan information has been reported for this account.")
        } else {
            // Missing plan name or status fields show a dash rather than hiding the row, so the
            // section keeps the same shape.
            Field("Plan", subscription.planName ?: "—")
            Field("Status", subscription.status ?: "—")
            // The note row is added only when the text has non-whitespace content.
            if (subscription.note.isNotBlank()) Note(subscription.note)
        }

        // Trading style — read-only.
        SectionHeader("TRADING STYLE")
        // Looks up the style whose code equals selectedStyle; the first match wins if codes
        // repeat, and an empty list, a null selection or an unknown code all fall through to the
        // note below.
        val style = state.styles.firstOrNull { it.code == state.selectedStyle }
        if (style == null) {
            Note("No trading style is selected. The risk engine sizes every trade against the style on your account.")
        } else {
            Field("Style", style.name)
            // The percentages are shown as stored with a % appended, so a riskPerTradePct of 1.5
            // reads "1.5%".
            Field("Risk per trade", "${style.riskPerTradePct}%")
            Field("Daily safety limit", "${style.maxDailyLossPct}%")
            Field("Max open positions", style.maxOpenPositions.toString())
        }

        // Broker connection — entry point to the connection flow, plus the
        // status of any existing connections.
        SectionHeader("BROKER CONNECTION")
        // Opening is delegated to connect.onOpen; the resulting flow shows up as
        // state.connectFlow, which replaces this page at the top of ProfileScreen.
        LinkRow("Connect MT5 account") { connect.onOpen() }
        // The panel is skipped when there are no connections, leaving only the link row.
        if (state.brokerConnections.isNotEmpty()) {
            BrokerConnectionPanel(
                state.brokerConnections,
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }

        // About.
        SectionHeader("ABOUT")
        Field("App", stringResource(R.string.app_name))
        Field("Version", "1.9.1 (36)")
        Field("Build", "ai")
        Field("Server", "https://api.vendor.example")

        // Help.
        SectionHeader("HELP")
        LinkRow("Support & tickets") { onOpenSupport() }
        // Both web links go through the platform URI handler, which opens them outside the app.
        LinkRow("Contact support on the web") { uriHandler.openUri("https://vendor.example") }
        LinkRow("Risk disclosure") { uriHandler.openUri("https://vendor.example/traders") }

        Spacer(Modifier.height(18.dp))
        // The outer horizontal padding is applied before background and clickable, so the side
        // margins are neither filled nor tappable; the inner vertical padding sets the button
        // height inside the tappable area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(c.surfaceAlt, RoundedCornerShape(8.dp))
                .clickable { onLogout() }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) { Text("Sign out", color = c.bear, fontSize = 15.sp, fontWeight = FontWeight.Bold) }

        Spacer(Modifier.height(18.dp))
        // Optional line: when it is null, both the text and its trailing spacer are omitted, so
        // the footnote follows the sign-out spacing directly.
        Branding.REGULATORY_LINE?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = c.faint,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(10.dp))
        }
        Text(
            Branding.footnote,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = c.faint,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Puts 18dp of space above every section title, then draws the title and a rule under it, so
 * sections are evenly spaced without callers adding spacers.
 */
@Composable
private fun SectionHeader(text: String) {
    val c = mt5
    Spacer(Modifier.height(18.dp))
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, bottom = 7.dp),
        color = c.dim,
        fontSize = 13.sp,
        letterSpacing = 1.2.sp,
    )
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))
}

/**
 * Draws one label and value row; the weighted spacer pushes the value to the right edge whatever
 * the label length.
 */
@Composable
private fun Field(label: String, value: String) {
    val c = mt5
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.dim, fontSize = 14.sp)
        // Without this weighted spacer both texts would sit together at the start of the row.
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = c.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFamily,
            style = KavixType.tabular,
        )
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))
}

/**
 * Full-width dimmed text row, used wherever a section has no data to list.
 */
@Composable
private fun Note(text: String) {
    val c = mt5
    Box(
        Modifier
            .fillMaxWidth()
            .background(c.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) { Text(text, color = c.dim, fontSize = 13.sp) }
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))
}

/**
 * Draws one selectable theme option, marking the selected state three ways: an accent icon tint, a
 * bold label and a trailing check.
 */
@Composable
private fun ThemeRow(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = mt5
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.surface)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription keeps this icon out of accessibility announcements; the label
        // text already names the option.
        Icon(icon, contentDescription = null, Modifier.size(18.dp), tint = if (selected) c.accent else c.dim)
        Spacer(Modifier.size(12.dp))
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = c.text,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        // Only the check mark carries a description, so screen readers hear "Selected" on the
        // chosen row alone.
        if (selected) Icon(
            Icons.Filled.Check,
            contentDescription = "Selected",
            Modifier.size(18.dp),
            tint = c.accent,
        )
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))
}

/**
 * Draws one tappable row with the label on the left and an arrow glyph on the right.
 */
@Composable
private fun LinkRow(label: String, onClick: () -> Unit) {
    val c = mt5
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.surface)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = c.text, fontSize = 15.sp)
        Text("↗", color = c.dim, fontSize = 15.sp)
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.rule))
}
