package com.sellatia.trader.data

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class KavixBackendClient(baseUrl: String = KAVIX_API_URL) {
    private val baseUrl = baseUrl.trim().trimEnd('/')

    init {
        require(this.baseUrl.startsWith("http://") || this.baseUrl.startsWith("https://")) {
            "platform base URL must start with http:// or https://"
        }
    }

    suspend fun startInstantDemo(startingCapital: String, style: String): DemoAccess {
        val created = send(
            "POST",
            "/auth/demo",
            JSONObject().toString(),
            authenticated = false,
        )
        val user = adoptSession(created)
        val credentials = created.optJSONObject("credentials")
        // Missing credentials yield empty strings instead of failing.
        val email = credentials?.optString("email").orEmpty()
        val password = credentials?.optString("password").orEmpty()

        // Only the first account is used, and an empty list throws after the user already exists.
        val account = accounts().firstOrNull()
            ?: throw ClientError.Backend("The account was created, but the server returned no trading account for it.")

        // Follow-up setup steps are best effort; failures are reported to the caller instead of aborting.
        val problems = buildList {
            // Each step has its own runCatching, so funding is still attempted when choosing the
            // style fails.
            runCatching { selectTradingStyle(account.id, style) }
                .onFailure { add("no risk mandate could be set, so orders will be refused until a trading style is chosen") }
            runCatching { fundPracticeAccount(account.id, startingCapital, currency = account.currency) }
                .onFailure { add("the starting capital could not be credited, so the balance is zero") }
        }

        // The problems are null when both steps succeeded, otherwise joined with "; ", e.g. "no
        // risk mandate…; the starting capital…".
        return DemoAccess(user, email, password, account, startingCapital, problems.joinToString("; ").ifBlank { null })
    }

    suspend fun register(email: String, password: String): String {
        val response = send(
            "POST",
            "/auth/register",
            JSONObject().put("email", email.trim().lowercase()).put("password", password).toString(),
            authenticated = false,
        )
        return response.optString("message").ifBlank {
            "Check your email. We have sent a message to that address with what to do next."
        }
    }

    suspend fun fundPracticeAccount(tradingAccountId: String, amount: String, currency: String = "USD") {
        val body = JSONObject()
            .put("tradingAccountId", tradingAccountId)
            .put("currency", currency)
            .put("amount", amount)
            .put("paymentMethod", "SANDBOX")
        send("POST", "/deposits", body.toString(), idempotent = true)
    }

    suspend fun supportTickets(): List<SupportTicket> {
        val response = send("GET", "/support/tickets")
        return response.optJSONArray("tickets").objects().map(::parseTicket)
    }

    suspend fun supportTicket(id: String): SupportTicket {
        val response = send("GET", "/support/tickets/$id")
        // getJSONObject throws when the response has no "ticket" object.
        return parseTicket(response.getJSONObject("ticket"))
    }

    suspend fun openSupportTicket(subject: String, category: String, body: String, priority: String = "NORMAL"): SupportTicket {
        val payload = JSONObject()
            .put("subject", subject)
            .put("category", category)
            .put("priority", priority)
            .put("body", body)
        val response = send("POST", "/support/tickets", payload.toString(), idempotent = true)
        return parseTicket(response.getJSONObject("ticket"))
    }

    suspend fun replyToSupportTicket(id: String, body: String) {
        send("POST", "/support/tickets/$id/messages", JSONObject().put("body", body).toString(), idempotent = true)
    }

    suspend fun closeSupportTicket(id: String) {
        send("POST", "/support/tickets/$id/close", "{}", idempotent = true)
    }

    companion object {
        private const val MAX_ROTATIONS = 8
        private val rotations = ConcurrentHashMap<String, Pair<String, String>>()

        // Maps a spent refresh token to the access/refresh pair that replaced it, keeping only a few entries.
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // The size check and the insert are separate steps, so concurrent callers can briefly
            // push the map past MAX_ROTATIONS.
            if (rotations.size >= MAX_ROTATIONS) {
                // ConcurrentHashMap keeps no insertion order, so this evicts an arbitrary entry,
                // not necessarily the oldest.
                rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            }
            rotations[spent] = access to refresh
        }
    }
}
