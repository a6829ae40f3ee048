package com.sellatia.trader.data

import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class KavixBackendClient(
    private val baseUrl: String = "https://api.backend.example",
    private val transport: HttpTransport = UrlHttpTransport(),
    /**
     * Persists the tokens and the cached user. Without it the session is only held
     * in memory.
     */
    private val store: com.sellatia.trader.data.SessionStore? = null,
) {

    @Volatile
    private var accessToken: String? = null

    @Volatile
    private var refreshToken: String? = null

    private val keys = ConcurrentHashMap<String, String>()

    private fun url(path: String): String = baseUrl.trimEnd('/') + API_VERSION + path

    /**
     * True only means an access token is held in memory, not that the server still accepts it.
     */
    fun isAuthenticated(): Boolean = accessToken != null

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String): AuthUser {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        return adoptSession(send("POST", "/auth/login", body.toString(), authenticated = false))
    }

    /**
     * Re-establish a session after the process was killed, using the refresh token
     * written by [com.sellatia.trader.data.SessionStore.saveTokens].
     *
     * Returns the user, or null if there is no usable session.
     *
     * Clears the session when the server rejects it: on an unauthorized error, or a
     * backend error with status 401 or 403. Other backend errors are rethrown.
     */
    suspend fun restoreSession(): AuthUser? {
        // Without a stored refresh token there is no session to restore and no request is made.
        val storedRefresh = store?.refreshToken() ?: return null
        refreshToken = storedRefresh
        accessToken = store?.accessToken()
        try {
            if (accessToken == null) {
                // No stored access token: trade the refresh token for a new pair first.
                val response = send(
                    "POST",
                    "/auth/refresh",
                    JSONObject().put("refreshToken", storedRefresh).toString(),
                    authenticated = false,
                )
                applyTokens(response.getJSONObject("tokens"))
            }
            // This call is what validates a session that adoptStoredSession loaded unchecked.
            val user = me()
            store?.saveCachedUser(user)
            return user
        } catch (_: ClientError.Unauthorized) {
            clearSession()
            return null
        } catch (e: ClientError.Backend) {
            // Any other status keeps the stored tokens, so a later restore can retry.
            if (e.status != 401 && e.status != 403) throw e
            clearSession()
            return null
        }
    }

    fun cachedUser(): AuthUser? = store?.cachedUser()

    val hasStoredSession: Boolean
        get() = store?.refreshToken() != null

    suspend fun me(): AuthUser {
        val user = send("GET", "/auth/me").getJSONObject("user")
        return parseUser(user)
    }

    /**
     * Revoke the session server-side and clear it locally.
     *
     * Always clears locally, even if the revocation fails.
     */
    suspend fun logout() {
        // Prefer the rotated refresh token, if one was recorded for the current one.
        val lastStudied = refreshToken?.let { rotatedPair(it)?.second ?: it }
        // Null means no session is held; only the local clear runs.
        if (lastStudied != null) {
            try {
                send("POST", "/auth/logout", JSONObject().put("refreshToken", lastStudied).toString(), authenticated = false)
            } catch (_: Throwable) {
                // Intentional: clear locally regardless.
            }
        }
        clearSession()
    }

    /** Forget the session. */
    fun clearSession() {
        accessToken = null
        refreshToken = null
        store?.clear()
        // rotations lives in the companion object, so this drops the recorded rotations of every
        // client instance, not just this one.
        rotations.clear()
    }

    /**
     * Load the stored session from disk into memory.
     *
     * Does not hit the network. Returns whether an access token was stored along
     * with the refresh token.
     */
    fun adoptStoredSession(): Boolean {
        val store = store ?: return false
        val refresh = store.refreshToken() ?: return false
        refreshToken = refresh
        accessToken = store.accessToken()
        // Deliberately NOT validated here.
        return accessToken != null
    }

    /** Apply the token pair and cache the user. */
    private fun adoptSession(response: JSONObject): AuthUser {
        val tokens = response.getJSONObject("tokens")
        // Tokens are stored before the user is parsed; a malformed user still leaves the new
        // session in place.
        applyTokens(tokens)
        val user = parseUser(response.getJSONObject("user"))
        store?.saveCachedUser(user)
        return user
    }

    private fun applyTokens(tokens: JSONObject) {
        // Both fields are read before either is assigned, so a missing field throws before any
        // token changes.
        val a = tokens.getString("accessToken")
        val r = tokens.getString("refreshToken")
        accessToken = a
        refreshToken = r
        store?.saveTokens(a, r)
    }

    /**
     * emailVerified defaults to false when absent; the other fields are required and throw when
     * missing.
     */
    private fun parseUser(user: JSONObject): AuthUser = AuthUser(
        id = user.getString("id"),
        email = user.getString("email"),
        status = user.getString("status"),
        emailVerified = user.optBoolean("emailVerified", false),
    )

    /**
     * NO-PASSWORD LOGIN, step 1. The server emails a short code to [email].
     */
    suspend fun requestLoginCode(email: String) {
        // Request and verify normalise the email the same way, while password login only trims it.
        val body = JSONObject().put("email", email.trim().lowercase()).toString()
        send("POST", "/auth/otp/request", body, authenticated = false)
    }

    /**
     * NO-PASSWORD LOGIN, step 2. Redeem the emailed code and SIGN IN.
     *
     * The response has the same shape as a password login's, so [adoptSession]
     * takes it the same way.
     */
    suspend fun signInWithCode(email: String, code: String): AuthUser {
        val body = JSONObject()
            .put("email", email.trim().lowercase())
            .put("code", code.trim())
            .toString()
        return adoptSession(send("POST", "/auth/otp/verify", body, authenticated = false))
    }

    companion object {
        const val API_VERSION = "/v1"
        const val DEMO_STARTING_CAPITAL = "10000"
        const val DEMO_TRADING_STYLE = "AI_GUARD"
        private const val MAX_ROTATIONS = 8

        private val REFRESH_LOCK = Mutex()

        /** Spent refresh token → the (access, refresh) pair that replaced it. */
        private val rotations = ConcurrentHashMap<String, Pair<String, String>>()

        /**
         * If reading the Build fields throws, the identifier falls back to the bare version
         * prefix.
         */
        private val CLIENT_ID: String = runCatching {
            "android/1.9.1 (${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE}; ai)"
        }.getOrDefault("android/1.9.1")

        private fun recordRotation(spent: String, access: String, refresh: String) {
            // Keep the map bounded: once full, drop one entry before adding.
            if (rotations.size >= MAX_ROTATIONS) {
                // ConcurrentHashMap iterates in hash order, so the dropped entry is an arbitrary
                // one, not the oldest.
                val first = rotations.keys.firstOrNull()
                if (first != null) {
                    rotations.remove(first)
                }
            }
            rotations[spent] = access to refresh
        }
    }
}
