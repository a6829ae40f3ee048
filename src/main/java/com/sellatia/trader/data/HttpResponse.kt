package com.sellatia.trader.data

/** The result of one HTTP exchange: the status code and the body as text. */
data class HttpResponse(val status: Int, val body: String)
