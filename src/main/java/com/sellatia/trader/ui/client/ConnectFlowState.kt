package com.sellatia.trader.ui.client

import com.sellatia.trader.data.BridgeAgentRow
import com.sellatia.trader.data.BrokerConnection
import com.sellatia.trader.data.ConnectBroker
import com.sellatia.trader.data.ConnectServer
import com.sellatia.trader.data.ConnectStart
import com.sellatia.trader.data.DirectoryBroker
import com.sellatia.trader.data.MetaApiStatus
import com.sellatia.trader.data.SavedAccount
import com.sellatia.trader.data.TradingAuthorizationView

/**
 * Immutable state of the broker-connection flow. A change produces a fresh
 * instance via [copy].
 */
data class ConnectFlowState(
    // ── Navigation / step machine ──
    val step: ConnectStep = ConnectStep.TYPE,
    val busy: Boolean = false,
    val error: String? = null,
    val managerFlow: Boolean = false,

    // ── Broker / server selection ──
    val brokers: List<ConnectBroker>? = null,
    val broker: ConnectBroker? = null,
    val servers: List<ConnectServer>? = null,
    val server: ConnectServer? = null,
    val agents: List<BridgeAgentRow> = emptyList(),

    // ── Connection start ──
    val start: ConnectStart? = null,

    // ── Verification result ──
    val verifyReason: String? = null,

    // ── Activation review + summary ──
    val view: BrokerConnection? = null,
    val symbolCount: Int? = null,
    val authorization: TradingAuthorizationView? = null,
    val activationMessage: String? = null,

    // ── Startup select ──
    val directory: List<DirectoryBroker>? = null,
    val saved: List<SavedAccount> = emptyList(),
    val picked: DirectoryBroker? = null,
    val prefillLogin: String? = null,
    val prefillServer: String? = null,

    // ── MetaTrader account (MetaApi) ──
    val metaAvailable: Boolean = false,
    val metaUnavailableReason: String? = null,
    val metaStatus: MetaApiStatus? = null,
    val metaAutopilotBusy: Boolean = false,
    val metaAutopilotMessage: String? = null,
    val metaAutopilotError: String? = null,
    val metaAutopilotStarted: Boolean = false,
    val metaServers: List<String>? = null,
    val metaServersQuery: String = "",
    val metaServersLoading: Boolean = false,
    val metaServersError: String? = null,
    val metaOnboarding: MetaOnboardingUi? = null,
    val metaLogin: String? = null,
    val metaBroker: String? = null,
    val metaAccountType: String? = null,
)
