/*
 * Carries a wall reason's count and share; readable swaps underscores for spaces.
 */
package com.sellatia.trader.data

data class WallReasonCount(val code: String, val detail: String, val count: Int, val sharePct: String) {
    val readable get() = code.replace('_', ' ')
}
