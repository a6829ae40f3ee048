package com.sellatia.trader.ui.client

/** The action callbacks offered by live help; [onCall] is optional. */
data class LiveHelpActions(
    val onAiChat: () -> Unit,
    val onTeamChat: () -> Unit,
    val onCall: (() -> Unit)?,
    val onWhatsApp: () -> Unit,
    val onSignIn: () -> Unit,
)
