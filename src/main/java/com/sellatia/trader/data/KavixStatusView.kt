package com.sellatia.trader.data

data class KavixStatusView(
    val status: KavixStatus,
    val accountKind: String?,
    val loginMasked: String?,
    val serverName: String?,
    val evidenceAgeSeconds: Int?,
    val venueClockSkewSeconds: Int?,
    val blockers: List<KavixBlocker>,
    val isRealMoney: Boolean,
    /** State of the connection's health (mirrors BrokerHealth.state). */
    val connectionState: String? = null,
    /** Plain headline for that state. */
    val connectionHeadline: String? = null,
    /** What the trader can do while the connection is not live. */
    val connectionAction: String? = null,
) {
    /**
     * True only when loginMasked is set; the no-connection view from deriveKavixStatus always
     * leaves it null.
     */
    val hasConnection: Boolean get() = loginMasked != null
}
