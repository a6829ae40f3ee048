/*
 * Holds an error message as a title plus detail text.
 */
package com.sellatia.trader.data

data class FriendlyError(val title: String, val detail: String)
