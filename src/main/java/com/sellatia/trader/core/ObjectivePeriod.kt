/*
 * Names the three objective periods, each with a display label.
 */
package com.sellatia.trader.core

enum class ObjectivePeriod(val label: String) {
    DAILY("Daily"), WEEKLY("Weekly"), MONTHLY("Monthly"),
}
