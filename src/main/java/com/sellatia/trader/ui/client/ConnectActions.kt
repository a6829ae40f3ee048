package com.sellatia.trader.ui.client

import com.sellatia.trader.data.ConnectBroker
import com.sellatia.trader.data.ConnectServer
import com.sellatia.trader.data.DirectoryBroker
import com.sellatia.trader.data.SavedAccount

/** Callbacks for the activation flow (pure UI → data layer). */
data class ConnectActions(
    val onOpen: () -> Unit,
    val onClose: () -> Unit,
    val onChooseType: (Boolean) -> Unit,
    val onChooseBroker: (ConnectBroker) -> Unit,
    val onChooseServer: (ConnectServer) -> Unit,
    val onBackTo: (ConnectStep) -> Unit,
    val onBegin: (String, String, String) -> Unit,
    val onVerify: () -> Unit,
    val onActivate: () -> Unit,
    // Broker-first directory path.
    val onPickDirectory: (DirectoryBroker) -> Unit = {},
    val onAdopt: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    // Resume a previously-connected account.
    val onUseSaved: (SavedAccount) -> Unit = {},
    // In-app MetaTrader login.
    val onOpenMeta: () -> Unit = {},
    val onMetaConnect: (server: String, login: String, password: String, investor: String) -> Boolean = { _, _, _, _ -> false },
    val onSearchServers: (String) -> Unit = {},
    val onMetaAcceptAutopilot: () -> Unit = {},
    val onMetaToRisk: () -> Unit = {},
    val onMetaSelectRisk: (Double) -> Unit = {},
    val onMetaSaveRisk: () -> Unit = {},
    val onMetaFinish: () -> Unit = {},
    val onOpenPlans: () -> Unit = {},
    val onStartAutopilot: () -> Unit = {},
    val onCheckActivation: () -> Unit = {},
    val onOpenSupport: () -> Unit = {},
)
