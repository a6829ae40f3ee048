package com.sellatia.trader.data

/** Connection state of the backend the UI is talking to. */
enum class BackendState {
    /**
     * Declaration order sets each ordinal, so reordering changes any ordinal-based comparison or
     * stored value.
     */
    CONNECTING,
    CONNECTED,
    OFFLINE_FALLBACK,
    ERROR,
}
