/*
 * Holds one notification, which counts as unread exactly while readAt is null.
 */
package com.sellatia.trader.data

data class KavixNotification(
    val id: String,
    val category: String,
    val title: String,
    val body: String,
    val link: String?,
    val readAt: String?,
    val createdAt: String,
) {
    val unread: Boolean get() = readAt == null
}
