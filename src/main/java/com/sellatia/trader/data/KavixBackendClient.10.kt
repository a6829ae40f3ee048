package com.sellatia.trader.data

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

class KavixBackendClient {
    suspend fun `uploadKycDocument`(`type`: String, `fileName`: String, `contentType`: String, `base64`: String) {
        send(
            "POST",
            "/kyc/documents",
            JSONObject()
                .put("type", type)
                .put("fileName", fileName)
                .put("contentType", contentType)
                .put("content", base64)
                .toString(),
        )
    }

    suspend fun `deleteKycDocument`(`id`: String) {
        send("DELETE", "/kyc/documents/$id")
    }

    suspend fun `submitKyc`(): KycCase {
        return parseKyc(send("POST", "/kyc/submit", "{}"))
    }

    suspend fun `traderStatus`(`tradingAccountId`: String): TraderToday {
        val status0 = send("GET", "/trader/status?tradingAccountId=$tradingAccountId")
        // The status fields may come wrapped in a "status" object or sit at the top level of the
        // body, so both shapes are accepted.
        val status = status0.optJSONObject("status") ?: status0
        val today = status.optJSONObject("today") ?: JSONObject()
        val positions = status.optJSONObject("positions") ?: JSONObject()
        // A count that is missing or JSON null becomes null rather than optInt's default of 0, so
        // "unknown" stays distinct from zero.
        return TraderToday(if (today.has("tradesUsed") && !today.isNull("tradesUsed")) today.optInt("tradesUsed") else null, if (today.has("tradesAllowed") && !today.isNull("tradesAllowed")) today.optInt("tradesAllowed") else null, today.nullableString("realisedPnl"), today.nullableString("riskBudget"), today.nullableString("riskUsed"), if (positions.has("maxOpen") && !positions.isNull("maxOpen")) positions.optInt("maxOpen") else null)
    }

    suspend fun `kycStatus`(): String? {
        // Returns null when the body has no "case" object or that case has no status.
        return send("GET", "/kyc").optJSONObject("case")?.nullableString("status")
    }

    suspend fun `transactions`(): List<LedgerTransactionRow> {
        val body = send("GET", "/transactions")
        return body.optJSONArray("transactions").objects().map { transaction ->
            var amount = BigDecimal.ZERO
            transaction.optJSONArray("journals").objects().forEach { journal ->
                journal.optJSONArray("entries").objects().forEach { entry ->
                    val purpose = entry.optJSONObject("account")?.optString("purpose", "").orEmpty()
                    // Only wallet/client-side entries count towards the row amount.
                    val clientSide = purpose.contains("WALLET", true) ||
                        purpose.contains("CLIENT", true)
                    // An entry whose amount does not parse is skipped on its own, even if it is
                    // client-side; the other entries still count.
                    val value = entry.optString("amount").toBigDecimalOrNull() ?: return@forEach
                    if (clientSide) {
                        // Any side other than "CREDIT" subtracts. For example, a CREDIT of 10.00
                        // and a DEBIT of 2.505 net to 7.495.
                        amount = if (entry.optString("side") == "CREDIT") amount.add(value) else amount.subtract(value)
                    }
                }
            }
            // The net is rounded to two places HALF_UP, so 7.495 shows as "7.50". A transaction
            // with no client-side entries shows "0.00". The currency falls back from
            // "currencyCode" to "currency".
            LedgerTransactionRow(
                transaction.optString("id"),
                transaction.optString("type", "ADJUSTMENT"),
                transaction.optString("status", "POSTED"),
                transaction.optString("currencyCode", transaction.optString("currency")),
                amount.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                transaction.optString("reason"),
                transaction.nullableString("reference"),
                transaction.optString("createdAt"),
            )
        }
    }

    suspend fun `notifications`(`take`: Int = 50): NotificationFeed {
        val body = send("GET", "/notifications?take=$take")
        // Only "id" is read with getString, so a notification without one throws instead of taking
        // a default.
        return NotificationFeed(
            body.optJSONArray("notifications").objects().map { n ->
                KavixNotification(
                    n.getString("id"),
                    n.optString("category", "SYSTEM"),
                    n.optString("title"),
                    n.optString("body"),
                    n.nullableString("link"),
                    n.nullableString("readAt"),
                    n.optString("createdAt"),
                )
            },
            body.optInt("unread", 0),
        )
    }

    suspend fun `markNotificationRead`(`id`: String) {
        send("POST", "/notifications/$id/read", "{}", true, true)
    }

    suspend fun `markAllNotificationsRead`() {
        send("POST", "/notifications/read-all", "{}", true, true)
    }

    // ── USDT payments ──────

    /** USDT payment config. */
    suspend fun `usdtConfig`(): UsdtConfig {
        return UsdtPayments.config(send("GET", "/payments/usdt/config", null, false))
    }

    /** Creates a USDT payment intent for a plan on the given network. */
    suspend fun `usdtCreateIntent`(`planCode`: String, `network`: String): UsdtIntent {
        val body = JSONObject().put("planCode", planCode).put("network", network)
        return UsdtPayments.intent(send("POST", "/payments/usdt/intents", body.toString()))
    }

    /** Fetches a USDT payment intent by id. */
    suspend fun `usdtIntent`(`id`: String): UsdtIntent {
        return UsdtPayments.intent(send("GET", "/payments/usdt/intents/$id"))
    }

}
