/*
 * Records an authorization state string with an optional reason and lists of overridden and
 * refused codes.
 */
package com.sellatia.trader.data

data class WallAuthorization(
    val state: String,
    val reason: String?,
    val overriddenCodes: List<String>,
    val refusedCodes: List<String>,
    val at: String?,
) {
    /**
     * The comparison is case-sensitive, so only the exact string NONE makes this true.
     */
    val engineOnly: Boolean get() = state == "NONE"
}
