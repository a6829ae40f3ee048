/*
 * Wraps reads and writes of Compose MutableState values for a risk-reward picker, builds the
 * starting risk state under a cap, and turns a picked card into a RiskRewardSelection handed to a
 * save callback. For example, with cap 2.0, no selected card and a saved 3.0, the starting risk is
 * 2.0.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.sellatia.trader.data.RiskRewardCard
import com.sellatia.trader.data.RiskRewardSelected
import com.sellatia.trader.data.RiskRewardSelection
import kotlin.math.min

// Small state accessors for the picked key, the custom risk, weekly and goal values and the
// protect flag, plus the helper that builds the initial risk value and the save action.

private fun readPickedKey(pickedKey: MutableState<String>) = pickedKey.value

/**
 * Assigning a Compose MutableState's value makes composables that read it recompose.
 */
private fun setPickedKey(pickedKey: MutableState<String>, value: String) {pickedKey.value = value}

// Initial risk: the selected card's value, else the saved one, else 1.0, never above the cap.
private fun createRiskState(cap: Double, sel: RiskRewardSelected?, savedPct: Double?) = mutableStateOf(
    min(cap, sel?.riskPerTradePct ?: savedPct ?: 1.0)
)

private fun readCustomRisk(customRisk: MutableState<Double>) = customRisk.value

/**
 * No cap is applied here; only createRiskState clamps the risk value.
 */
private fun setCustomRisk(customRisk: MutableState<Double>, value: Double) {customRisk.value = value}

private fun readCustomWeekly(customWeekly: MutableState<Double>) = customWeekly.value

private fun setCustomWeekly(customWeekly: MutableState<Double>, value: Double) {customWeekly.value = value}

private fun readCustomGoal(customGoal: MutableState<Double>) = customGoal.value

private fun setCustomGoal(customGoal: MutableState<Double>, value: Double) {customGoal.value = value}

private fun readProtect(protect: MutableState<Boolean>) = protect.value

private fun setProtect(protect: MutableState<Boolean>, value: Boolean) {protect.value = value}

/**
 * Risk, weekly loss and objective come from the picked card, not the custom states; only the
 * protect flag is read from state.
 */
private fun saveRiskSelection(onSave: (RiskRewardSelection) -> Unit, picked: RiskRewardCard, protect: MutableState<Boolean>) {
    // The protect flag is read when this runs, so its latest value is saved.
    onSave(
        RiskRewardSelection(
            picked.key,
            picked.riskPerTradePct,
            picked.maxWeeklyLossPct,
            picked.objectiveWeeklyPct,
            readProtect(protect)
        )
    )
}
