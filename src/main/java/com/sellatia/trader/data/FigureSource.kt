package com.sellatia.trader.data

/** Where a [Figure]'s value came from. */
enum class FigureSource { MEASURED, DERIVED, UNAVAILABLE }
