package com.sellatia.trader.data

/** One rendered value; [numeric] marks whether [text] is a number. */
data class FigureText(val text: String, val numeric: Boolean)
