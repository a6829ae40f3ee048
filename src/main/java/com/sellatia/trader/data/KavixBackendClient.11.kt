package com.sellatia.trader.data

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KavixBackendClient internal constructor(
    private val baseUrl: String,
    internal val transport: HttpTransport,
    private val store: SessionStore?
) {

    /**
     * The result of one refresh attempt.
     *  - [DONE]: token(s) rotated.
     *  - [REJECTED]: the server rejected the refresh token, or there is no refresh token at all.
     *  - [UNAVAILABLE]: the server could not be reached or gave an inconclusive response. The
     *    session is left intact so the user can retry.
     */
    internal enum class Refresh { DONE, REJECTED, UNAVAILABLE }

    /** Current access token. */
    @Volatile private var accessToken: String? = null

    /** Current refresh token. */
    @Volatile private var refreshToken: String? = null

    /** Idempotency keys by request signature (method, path and body). */
    private val keys = ConcurrentHashMap<String, String>()

    /** Submits the transaction hash for a USDT payment intent. */
    suspend fun usdtSubmitHash(id: String, txHash: String): UsdtIntent {
        // The hash is trimmed, so copies with surrounding whitespace produce the same body.
        val body = JSONObject().put("txHash", txHash.trim())
        return UsdtPayments.intent(send("POST", "/payments/usdt/intents/$id/tx", body.toString()))
    }

    /**
     * Runs one request on the IO dispatcher and decodes the response.
     *
     * When an authenticated request gets HTTP 401, one refresh is attempted:
     *
     *  - refresh succeeds → the original request is sent again once with the rotated token.
     *  - refresh is REJECTED → [ClientError.Unauthorized] is thrown.
     *  - refresh is UNAVAILABLE → the tokens are kept and [ClientError.Offline] is thrown.
     *
     * @param authenticated attach the in-memory bearer token when present.
     * @param idempotent attach an `Idempotency-Key` header.
     * @throws ClientError.Unauthorized when there is no valid session to recover.
     * @throws ClientError.Offline when the session could not be confirmed.
     */
    private suspend fun send(
        method: String,
        path: String,
        body: String? = null,
        authenticated: Boolean = true,
        idempotent: Boolean = false
    ): JSONObject = withContext(Dispatchers.IO) {
        val first = dispatch(method, path, body, authenticated = authenticated, idempotent = idempotent)

        // 401 on an authenticated route means the ACCESS token is no longer valid. Try to
        // rotate it exactly once.
        if (first.status == 401 && authenticated) {
            // Nothing to recover FROM: no access token and no refresh token to try.
            if (accessToken == null && refreshToken == null && store?.refreshToken() == null) {
                throw ClientError.Unauthorized("Please sign in to continue.")
            }
            when (refreshOnce()) {
                // The retry is decoded directly, so a second 401 is not refreshed again: at most
                // one refresh per send. An idempotent retry reuses the same key because its
                // signature is unchanged.
                Refresh.DONE -> return@withContext decode(
                    dispatch(method, path, body, authenticated = true, idempotent = idempotent),
                    authenticated = authenticated
                )
                Refresh.REJECTED -> throw ClientError.Unauthorized()
                // Keep the tokens; the refresh token was not rejected.
                Refresh.UNAVAILABLE -> throw ClientError.Offline(
                    "KAVIX could not confirm your session right now. Please try again."
                )
            }
        }

        decode(first, authenticated = authenticated)
    }

    /**
     * Follows the recorded rotations from [spent] (at most 8 hops) and returns the pair whose
     * refresh token is the one currently stored, if any.
     */
    private fun rotatedPair(spent: String): Pair<String, String>? {
        // With no store, or nothing stored, a recorded rotation is never reused.
        val current = store?.refreshToken() ?: return null
        var cursor = spent
        for (hop in 0 until 8) {
            // Example: with A→(a1, B) and B→(a2, C) recorded and C stored, starting from A the
            // first hop gives B, which is not C, and the second hop returns (a2, C). A missing
            // link ends the walk with null.
            val next = rotations[cursor] ?: return null
            if (next.second == current) return next
            cursor = next.second
        }
        return null
    }

    /**
     * One HTTP round trip. Only successful GET round trips are recorded in [ApiLatency].
     */
    private suspend fun dispatch(
        method: String,
        path: String,
        body: String?,
        authenticated: Boolean,
        idempotent: Boolean
    ): HttpResponse {
        val headers = requestHeaders(method, path, body, authenticated, idempotent)
        val startNanos = System.nanoTime()
        val response = transport.execute(method, url(path), headers, body)
        if (method == "GET" && response.status in 200..299) {
            // Integer division truncates: 2,500,000 ns is recorded as 2 ms.
            ApiLatency.record((System.nanoTime() - startNanos) / 1_000_000)
        }
        return response
    }

    /**
     * Builds the headers for one request.
     */
    internal fun requestHeaders(
        method: String,
        path: String,
        body: String?,
        authenticated: Boolean,
        idempotent: Boolean
    ): Map<String, String> {
        val headers = mutableMapOf("X-Kavix-Client" to CLIENT_ID)
        // With no access token in memory, the request goes out without Authorization even when
        // authenticated.
        if (authenticated) accessToken?.let { headers["Authorization"] = "Bearer $it" }
        if (idempotent) headers["Idempotency-Key"] = idempotencyKey(method, path, body)
        return headers
    }

    /**
     * The stable id for one logical action. Reused for every repeat of the same request;
     * keyed by the full method + path + body so different actions never collide.
     */
    private fun idempotencyKey(method: String, path: String, body: String?): String {
        // A null body and an empty body give the same signature, so they share one key.
        val signature = "$method $path ${body ?: ""}"
        return keys[signature] ?: UUID.randomUUID().toString().also { keys[signature] = it }
    }

    /**
     * Exchanges the refresh token for a new token pair. On success, [applyTokens] installs
     * the rotated pair. [Refresh] lets the caller tell a rejected session ([Refresh.REJECTED])
     * from a transient failure where the token is kept ([Refresh.UNAVAILABLE]).
     *
     * A 400, 401 or 403 from the refresh endpoint clears the session; any other failure
     * leaves it intact.
     */
    internal suspend fun refreshOnce(): Refresh = REFRESH_LOCK.withLock {
        // The in-memory token wins; the stored one covers a client whose memory was never filled.
        // With neither, there is nothing to send.
        val current = refreshToken ?: store?.refreshToken() ?: return@withLock Refresh.REJECTED

        // A concurrent refresh may already have rotated this token; reuse the pair it produced.
        rotatedPair(current)?.let { (access, rotated) ->
            accessToken = access; refreshToken = rotated
            return@withLock Refresh.DONE
        }

        val response = try {
            // The refresh call carries no client or bearer header. Only ClientError.Offline
            // becomes UNAVAILABLE; any other transport exception propagates, and withLock releases
            // the lock.
            transport.execute(
                "POST",
                url("/auth/refresh"),
                emptyMap(),
                JSONObject().put("refreshToken", current).toString()
            )
        } catch (_: ClientError.Offline) {
            return@withLock Refresh.UNAVAILABLE
        }

        when (response.status) {
            in 200..299 -> {
                // A 2xx without a parsable token object is inconclusive, not a rejection.
                val tokens = runCatching { JSONObject(response.body).getJSONObject("tokens") }
                    .getOrNull() ?: return@withLock Refresh.UNAVAILABLE

                // Remember the rotation so a request still holding the spent token can pick up
                // the same rotated pair.
                applyTokens(tokens)
                // Recorded against the spent token, so requests that 401'd with it can adopt this
                // pair without another round trip.
                recordRotation(current, tokens.getString("accessToken"), tokens.getString("refreshToken"))
                Refresh.DONE
            }
            400, 401, 403 -> { clearSession(); Refresh.REJECTED }
            // Any other status is inconclusive; the session is kept.
            else -> Refresh.UNAVAILABLE
        }
    }

    companion object {
        /**
         * Held in the companion, so refreshes are serialized across every client instance in the
         * process, not just this one.
         */
        private val REFRESH_LOCK = Mutex()

        /** Recent rotations: spent refresh token → (access token, refresh token) it was exchanged for. */
        private val rotations = ConcurrentHashMap<String, Pair<String, String>>()

        private val CLIENT_ID = "android"

        /** Records one rotation, dropping an old entry once 8 are kept. */
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // At most 8 rotations are kept; the entry removed is whichever key ConcurrentHashMap
            // iterates first.
            if (rotations.size >= 8) {
                rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            }
            rotations[spent] = access to refresh
        }
    }
}
