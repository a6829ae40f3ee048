/*
 * Exception carrying a required message and an optional cause, which defaults to null.
 */
package com.sellatia.trader.data

class OfflinePhaseAException(message: String, cause: Throwable? = null) : Exception(message, cause)
