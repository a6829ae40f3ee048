package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.sellatia.trader.data.RiskDecision
import com.sellatia.trader.data.VoiceDesk

// The code typed into the code card so far.
private fun codeCardCode(code: MutableState<String>): String = code.value

/**
 * Replaces the whole code rather than appending, and composables reading this state recompose.
 */
private fun setCodeCardCode(code: MutableState<String>, s: String) {
    code.value = s
}

// Hands the code on for verification only once all six digits are in.
private fun verifyCodeCardCode(onVerify: (String) -> Unit, code: MutableState<String>) {
    // Only the character count is checked, so exactly six characters of any kind pass and a
    // seventh blocks verification until one is removed.
    if (codeCardCode(code).length == 6) {
        onVerify(codeCardCode(code))
    }
}

// Re-invoke the call-screen components when their scope recomposes.
@Composable
private fun restartCallButton(label: String, bg: Color, modifier: Modifier, ink: Color, onClick: () -> Unit) {
    // Arguments pass positionally, so modifier has to stay between bg and ink.
    CallButton(label, bg, modifier, ink, onClick)
}

@Composable
private fun restartChip(label: String, onClick: () -> Unit) {
    Chip(label, onClick)
}

@Composable
private fun restartCodeCard(
    sentTo: String,
    error: String,
    minutes: Int,
    hinglish: Boolean,
    onSend: () -> Unit,
    onVerify: (String) -> Unit,
) {
    CodeCard(sentTo, error, minutes, hinglish, onSend, onVerify)
}

@Composable
private fun restartDraftCard(
    d: VoiceDesk.Draft,
    verdict: RiskDecision,
    real: Boolean,
    hinglish: Boolean,
    warned: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    DraftCard(d, verdict, real, hinglish, warned, onConfirm, onCancel)
}

@Composable
private fun restartVoiceTradeBanner(onOpen: () -> Unit, modifier: Modifier) {
    VoiceTradeBanner(onOpen, modifier)
}

@Composable
private fun restartVoiceTradeCallScreen(newSession: () -> VoiceDeskSession, onBack: () -> Unit) {
    // newSession is handed on uncalled; no session is created here.
    VoiceTradeCallScreen(newSession, onBack)
}
