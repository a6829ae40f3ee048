package com.sellatia.trader.ui.client

/**
 * The steps of the connect flow, in the order the bridge path walks them: account type, broker,
 * server, the start code, verification, activation and the summary. META is the in-app MetaTrader
 * login path, reached from TYPE.
 */
enum class ConnectStep { TYPE, BROKER, SERVER, START, VERIFY, ACTIVATE, DONE, META }
