/*
 * Pairs a list of KavixNotification entries with a separate unread count.
 */
package com.sellatia.trader.data

data class NotificationFeed(val notifications: List<KavixNotification>, val unread: Int)
