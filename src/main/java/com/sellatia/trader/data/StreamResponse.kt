package com.sellatia.trader.data

/**
 * The result of opening a stream request.
 *
 * @property status HTTP status.
 * @property contentType the response content type, or null.
 * @property errorBody the response body, to be read on a failure.
 */
data class StreamResponse(
    val status: Int,
    val contentType: String?,
    val errorBody: String,
)
