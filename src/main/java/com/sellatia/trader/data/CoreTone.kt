/*
 * Closed set of five states, so when expressions over it can be exhaustive.
 */
package com.sellatia.trader.data

enum class CoreTone { ON, OFF, STOPPED, CHECKING, WAITING }
