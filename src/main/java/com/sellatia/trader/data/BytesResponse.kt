/*
 * Holds a status, an optional content type and raw bytes; as a plain class, equals compares
 * identity.
 */
package com.sellatia.trader.data

class BytesResponse(
    val status: Int,
    val contentType: String?,
    val bytes: ByteArray,
)
