package com.sellatia.trader.data

/** A belt chip showing a labelled value instead of a price. */
data class BeltInfo(val kind: BeltKind, val label: String, val value: String)
