/*
 * Holds a nullable plan, UI state and navigation callback, and renders OpportunityHero from inside
 * a lazy list item through its invoke extension.
 */
package com.sellatia.trader.ui.phasea

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sellatia.trader.TraderUiState
import com.sellatia.trader.data.MobileAiPlan

internal class OpportunityHeroItem(
	private val plan: MobileAiPlan?,
	private val state: TraderUiState,
	private val onNavigate: (String) -> Unit,
) {
	@Composable
	operator fun LazyItemScope.invoke() {
		// Reuses the same callback across recompositions until onNavigate changes
		val navigateAi = remember(onNavigate) { { onNavigate("AI") } }
		// The hero gets the remembered lambda, so its action calls onNavigate with "AI".
		OpportunityHero(plan, state, navigateAi)
	}
}
