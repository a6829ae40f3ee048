package com.sellatia.trader.ui.client

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatia.trader.data.ActivationWait
import com.sellatia.trader.data.HomeCard
import com.sellatia.trader.data.RiskPack
import com.sellatia.trader.ui.kavix.rememberReducedMotion

/**
 * The home screen's stack of state cards, laid out in an animated column.
 * Each [HomeCard] picks its own card: `WAITING_ACTIVATION` renders
 * [WaitingActivationCard] from the [activation] model, `RECONNECTING` renders
 * the reconnect card, and every other card renders the onboarding body.
 */
@Composable
fun HomeStateStack(
    cards: List<HomeCard>,
    planName: String,
    actions: HomeCardActions,
    modifier: Modifier = Modifier,
    activation: ActivationWait? = null,
    brokerName: String = "",
    directLink: Boolean = true,
    /** When the broker was last connected — shown on the Reconnecting card. */
    lastSeen: String? = null,
    // The risk pack and its currency, shown on the Turn-on-autopilot card.
    pack: RiskPack? = null,
    packCurrency: String? = null,
    /** Modifier for the Connect-MT5 card's button. */
    connectModifier: Modifier = Modifier,
) {
    // Read once per composition and passed into the transition spec, so every card change honours
    // the reduced-motion setting.
    val reduced = rememberReducedMotion()
    // The whole list is the content key, and List equality compares elements, so the stack
    // animates only when the set or order of cards changes; an equal new list keeps the current
    // content in place.
    AnimatedContent(
        targetState = cards,
        transitionSpec = { homeCardTransition(reduced) },
        label = "homeCards",
        contentKey = { it },
        modifier = modifier.fillMaxWidth(),
    ) { shown ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cards render in list order, 12dp apart; an empty list leaves an empty column, and a
            // repeated card renders twice.
            shown.forEach { card ->
                when (card) {
                    // The activation wait is not an onboarding card; a null
                    // model simply omits it.
                    HomeCard.WAITING_ACTIVATION -> activation?.let {
                        WaitingActivationCard(
                            wait = it,
                            onCheckAgain = actions.onCheckActivation,
                            onContactSupport = actions.onOpenSupport,
                            waitingPrimaryAction = {},
                            onTurnOnAutopilot = actions.onTurnOnAutopilot,
                            isOfflineFallback = false,
                        )
                    }
                    // Reconnecting reuses the same connect action as the Connect-MT5 card.
                    HomeCard.RECONNECTING -> ReconnectingCard(brokerName, directLink, lastSeen, actions.onConnect)
                    else -> OnboardingCard(
                        card, planName,
                        when (card) {
                            // A pending plan routes to the same action as choosing one, so both
                            // cards open plan selection.
                            HomeCard.CHOOSE_PLAN, HomeCard.PLAN_PENDING -> actions.onChoosePlan
                            HomeCard.CONNECT_MT5 -> actions.onConnect
                            else -> actions.onTurnOnAutopilot
                        },
                        if (card == HomeCard.CONNECT_MT5) connectModifier
                        else Modifier,
                        // The pack is shown only on the Turn-on-autopilot card.
                        pack = if (card == HomeCard.TURN_ON_AUTOPILOT) pack else null,
                        packCurrency = packCurrency,
                    )
                }
            }
        }
    }
}
