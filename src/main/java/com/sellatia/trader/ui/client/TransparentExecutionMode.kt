/*
 * Four execution modes: practice, paper, read-only and live.
 */
package com.sellatia.trader.ui.client

enum class TransparentExecutionMode {
    PRACTICE,
    PAPER,
    READ_ONLY,
    LIVE,
}
