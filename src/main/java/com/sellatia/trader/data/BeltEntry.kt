package com.sellatia.trader.data

/** One entry in the market belt: a price tile or an informational chip. */
sealed interface BeltEntry<out Q> {
    data class Price<Q>(val quote: Q) : BeltEntry<Q>
    /**
     * Typed as Nothing so that, through out Q, an info chip fits a belt of any quote type.
     */
    data class Info(val info: BeltInfo) : BeltEntry<Nothing>
}
