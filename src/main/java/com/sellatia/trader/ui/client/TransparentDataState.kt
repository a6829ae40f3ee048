/*
 * Five states for shown data, from live and practice through stale to unavailable.
 */
package com.sellatia.trader.ui.client

enum class TransparentDataState {
    LIVE,
    PRACTICE,
    DELAYED,
    STALE,
    UNAVAILABLE,
}
