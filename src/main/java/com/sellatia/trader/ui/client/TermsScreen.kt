/*
 * Holds three fixed legal documents as TermsDoc values and a Compose screen that shows one of them
 * at a time, chosen from a row of tabs. The screen keeps the chosen document id in saveable state
 * and looks it up in ALL_TERMS, falling back to the Terms of Use. It then draws that document's
 * title, summary, titled sections of bullet points and a shared version line inside one vertically
 * scrolling card. Both the system back action and the back row leave through the caller's onBack.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxChipInk
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxFieldLine
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSelected
import com.sellatia.trader.ui.fxText

// ---------------------------------------------------------------------------
// Terms screen — in-app, no external links
// ---------------------------------------------------------------------------

const val TERMS_VERSION = "11 Sep 2026"

/**
 * Its id "terms" equals the default initial of TermsScreen, and this document is also the fallback
 * whenever the selected id matches no document.
 */
val TERMS_OF_USE = TermsDoc(
    id = "terms",
    title = "Terms of Use",
    summary = "How KAVIX AI works, and what you agree to by using it.",
    sections = listOf(
        TermsSection("What KAVIX is", listOf(
            "KAVIX AI is software that analyses markets and can place trades on your own MetaTrader 5 account, only inside limits you set.",
            "KAVIX is not a broker, bank or investment adviser. Your account, your money and your trades stay with your broker.",
        )),
        TermsSection("Your account", listOf(
            "Use your own broker account, registered in your name, and only where trading is legal for you.",
            "Keep your KAVIX sign-in private. You are responsible for what happens on your account.",
            "KAVIX never asks for your MT5 password. Your terminal stays signed in on your own computer.",
        )),
        TermsSection("Autopilot and limits", listOf(
            "Autopilot trades only when you switch it on, and only inside your package's risk limits.",
            "You can pause Autopilot or press Emergency stop at any time.",
            "Real-money execution is switched off in this version of the app.",
        )),
        TermsSection("Plans", listOf(
            "Plan requests are reviewed by KAVIX. No payment is taken inside the app.",
            "Prices and features can change; you will always see the current terms before you pay.",
        )),
        TermsSection("The service", listOf(
            "Prices, scans and AI answers depend on your broker's data and our servers, and can be delayed or unavailable.",
            "We may update the app and these terms. The version date is shown below.",
        )),
    ),
)

/**
 * Callers open the screen on this document by passing its id "risk" as initial.
 */
val RISK_TERMS = TermsDoc(
    id = "risk",
    title = "Risk Disclosure",
    summary = "Trading forex, metals and crypto CFDs carries a high risk of losing money.",
    sections = listOf(
        TermsSection("The risk", listOf(
            "Leveraged trading can lose money quickly. You can lose some or all of the money in your trading account.",
            "Past results, back-tests and the package scenarios do not promise future results.",
            "Only trade money you can afford to lose.",
        )),
        TermsSection("Risk and reward", listOf(
            "Each package sets a risk per trade — what one trade loses if its stop-loss is hit.",
            "Risk:reward is what a trade aims to make for each 1 it risks. 1:2 means risking 1 to aim for 2.",
            "A good risk:reward does not mean every trade wins; the win rate decides the result.",
            "Daily and weekly loss limits stop new trades once reached. They limit the risk; they cannot remove it.",
        )),
        TermsSection("AI decisions", listOf(
            "AI analysis can be wrong. Gaps, news and slippage can move a price past a stop-loss.",
            "A scan is analysis only and never places an order by itself.",
        )),
    ),
)

/**
 * Callers open the screen on this document by passing its id "privacy" as initial.
 */
val PRIVACY_TERMS = TermsDoc(
    id = "privacy",
    title = "Privacy",
    summary = "What we keep, and what we never take.",
    sections = listOf(
        TermsSection("What we keep", listOf(
            "Your email, your settings, and the balances and trades your MT5 bridge reports.",
            "On this phone only: your theme and the MT5 account numbers you connected, so you can reconnect in one tap.",
        )),
        TermsSection("What we never take", listOf(
            "Your MT5 password, card numbers or bank passwords.",
            "We do not sell your personal data.",
        )),
    ),
)

/**
 * This list order sets the left-to-right order of the tabs and the order in which firstOrNull
 * searches for the selected id. A document left out of this list gets no tab and can never be
 * shown. If two documents share an id, the first one wins the lookup, and both tabs highlight
 * together.
 */
val ALL_TERMS = listOf(TERMS_OF_USE, RISK_TERMS, PRIVACY_TERMS)

/**
 * In-app terms screen with three documents:
 * Terms of Use · Risk Disclosure · Privacy — switchable by segmented tabs.
 */
@Composable
fun TermsScreen(initial: String = "terms", onBack: () -> Unit) {
    // While this composable is in composition, the system back gesture is taken here and routed to
    // onBack instead of the default back handling.
    BackHandler { onBack() }
    // rememberSaveable keeps the selected tab across configuration changes. initial is read only
    // when this state is first created, so a later change to initial has no effect while the
    // screen stays composed.
    var tab by rememberSaveable { mutableStateOf(initial) }
    // An unknown id, for example initial = "refunds", matches nothing and shows TERMS_OF_USE. tab
    // still holds "refunds" until the user taps a tab.
    val doc = ALL_TERMS.firstOrNull { it.id == tab } ?: TERMS_OF_USE
    Column(modifier = webGround(Modifier.fillMaxSize())) {
        WebBackRow("Terms & risk", onBack)

        // Segmented tabs
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // sel compares against doc.id rather than tab, so in the unknown-id case above the
            // Terms of Use tab is the one highlighted, matching the document actually shown.
            ALL_TERMS.forEach { t ->
                val sel = t.id == doc.id
                val shape = RoundedCornerShape(8.dp)
                // clip comes first so the fill and the click ripple follow the same 8 dp rounded
                // shape as the border. clickable sits before padding, so the padded area is part
                // of the tap target.
                Box(
                    modifier = Modifier
                        .clip(shape)
                        .background(if (sel) fxSelected else Color.Transparent)
                        .border(1.dp, if (sel) fxAccent else fxFieldLine, shape)
                        .clickable { tab = t.id }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                ) {
                    // Selected and unselected tabs differ in text color as well as in fill and
                    // border color.
                    Text(t.title, color = if (sel) fxText else fxChipInk,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // padding is applied after verticalScroll, so it sits inside the scrolled content. The 28
        // dp bottom gap therefore appears only once the card is scrolled to its end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp),
        ) {
            // All of the document content, including the version line, sits in one card, so the
            // card grows with the number of sections.
            Column(modifier = Modifier.webCard(padding = 18.dp)) {
                Text(doc.title, color = fxText, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.snug)
                Spacer(Modifier.height(4.dp))
                Text(doc.summary, color = fxMuted, fontSize = 13.sp, lineHeight = 17.sp)
                // Every section, including the first, gets a 16 dp gap above it, which also
                // separates the first section from the summary.
                doc.sections.forEach { sec ->
                    Spacer(Modifier.height(16.dp))
                    Text(sec.title, color = fxText, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    // Each point is a row with a bullet and its text. The text is measured in the
                    // width left after the bullet, so wrapped lines align under the first line of
                    // text rather than under the bullet.
                    sec.points.forEach { p ->
                        Row(modifier = Modifier.padding(bottom = 6.dp)) {
                            Text("•", color = fxAccent, fontSize = 13.sp, modifier = Modifier.padding(end = 8.dp))
                            Text(p, color = fxChipInk, fontSize = 13.sp, lineHeight = 18.sp)
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // A 1 dp full-width line in the border color separates the sections from the
                // version line.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(fxBorder))
                Spacer(Modifier.height(10.dp))
                // The same TERMS_VERSION is shown under every tab, since the three documents carry
                // no version of their own.
                Text("Version $TERMS_VERSION", color = fxFaint, fontSize = 12.sp)
            }
        }
    }
}
