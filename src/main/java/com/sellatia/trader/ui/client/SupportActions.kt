package com.sellatia.trader.ui.client

import com.sellatia.trader.core.SupportTopic

/**
 * Every action the support screen can take, grouped into one object.
 */
data class SupportActions(
    val onAskTopic: (SupportTopic) -> Unit,
    val onAskQuestion: (String) -> Unit,
    val onClearAnswer: () -> Unit,
    val onLoad: () -> Unit,
    val onOpenThread: (String) -> Unit,
    val onCloseThread: () -> Unit,
    /** Open a brand-new ticket. */
    val onOpenTicket: (category: String, severity: String, body: String) -> Unit,
    /** Reply in the open thread. */
    val onReply: (ticketId: String, body: String) -> Unit,
    val onResolve: (ticketId: String) -> Unit,
)
