/*
 * Wraps the backend's versioned JSON API for an Android trading app. Most public suspend methods
 * build a JSON body or query path and pass it to send, then map the returned JSONObject into model
 * objects. send runs on the IO dispatcher and attaches a bearer token and, when asked, an
 * idempotency key. It makes one round trip through HttpTransport, and decode turns non-2xx replies
 * into ClientError types. Session tokens live in volatile fields and are mirrored to an optional
 * SessionStore. On a 401, refreshOnce renews them under a process-wide mutex and records each
 * rotation, so callers still holding a spent refresh token can pick up the new pair.
 */
package com.sellatia.trader.data

import android.os.Build
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance holds its own tokens and idempotency keys, but REFRESH_LOCK and the rotation map
 * live in the companion, so every instance in the process shares them.
 */
class KavixBackendClient(
    baseUrl: String = KAVIX_API_URL,
    internal val transport: HttpTransport = UrlHttpTransport(),
    /**
     * Persists the tokens and the cached user. Without it the session is only held
     * in memory.
     */
    private val store: com.sellatia.trader.data.SessionStore? = null,
) {
    /**
     * Surrounding whitespace and every trailing slash are removed once here, so a base configured
     * with a trailing slash still yields a single slash before the version segment in url.
     */
    private val baseUrl = baseUrl.trim().trimEnd('/')

    init {
        // The check runs on the trimmed value, so a base with leading spaces passes while any
        // other scheme throws IllegalArgumentException at construction, before any request can be
        // built.
        require(this.baseUrl.startsWith("http://") || this.baseUrl.startsWith("https://")) {
            "platform base URL must start with http:// or https://"
        }
    }

    @Volatile
    private var accessToken: String? = null

    /**
     * Kept alongside the access token; refreshOnce falls back to the store's copy when this is
     * null, and logout resolves it through the rotation map before revoking.
     */
    @Volatile
    private var refreshToken: String? = null

    /**
     * Maps the signature "METHOD path body" to the UUID sent as Idempotency-Key. An entry is added
     * on first use and removed only after a successful decode, so a repeat of a failed action
     * reuses the same key.
     */
    private val keys = ConcurrentHashMap<String, String>()

    /**
     * The version segment sits between base and path, so url("/accounts") gives the base, then
     * "/v1", then "/accounts"; path must start with a slash because nothing is inserted between
     * the two.
     */
    internal fun url(path: String): String = baseUrl.trimEnd('/') + API_VERSION + path

    /**
     * Only checks that an access token is held in memory; nothing is validated, so this is true
     * right after adoptStoredSession even if the stored token has expired.
     */
    fun isAuthenticated(): Boolean = accessToken != null

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String): AuthUser {
        // The email is trimmed; the password goes out exactly as typed.
        val body = JSONObject().put("email", email.trim()).put("password", password)
        // Sent unauthenticated, so a 401 reply is not treated as an expired session: decode raises
        // ClientError.Backend with status 401 instead of Unauthorized, and no refresh is tried.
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
        // Without a store, or with no stored refresh token, this returns null before any network
        // call and leaves the in-memory tokens as they were.
        val storedRefresh = store?.refreshToken() ?: return null
        // Both tokens are loaded into memory first, so the later me() call carries the stored
        // access token in its Authorization header.
        refreshToken = storedRefresh
        accessToken = store?.accessToken()
        try {
            // The refresh is sent unauthenticated, so a rejected refresh token arrives as
            // ClientError.Backend with status 401 or 403 and is handled by the second catch below.
            if (accessToken == null) {
                // No stored access token: trade the refresh token for a new pair first.
                val response = send(
                    "POST",
                    "/auth/refresh",
                    JSONObject().put("refreshToken", storedRefresh).toString(),
                    authenticated = false,
                )
                // applyTokens writes the new pair to memory and to the store, replacing the
                // refresh token that was just spent.
                applyTokens(response.getJSONObject("tokens"))
            }
            // me() is authenticated, so an expired access token gets a 401 and send runs
            // refreshOnce. A REJECTED refresh surfaces as Unauthorized and is caught below. An
            // UNAVAILABLE one throws ClientError.Offline, which is not caught, so it propagates
            // with the tokens kept.
            val user = me()
            // The fresh user replaces the cached copy, so cachedUser reflects this server read.
            store?.saveCachedUser(user)
            return user
        } catch (_: ClientError.Unauthorized) {
            // clearSession also wipes the store and the shared rotation map, so the next launch
            // finds no session to restore.
            clearSession()
            return null
        } catch (e: ClientError.Backend) {
            // Only 401 and 403 count as a rejected session; a 500, for example, is rethrown and
            // the loaded tokens stay in place for a later retry.
            if (e.status != 401 && e.status != 403) throw e
            clearSession()
            return null
        }
    }

    /**
     * Reads only the store, never the network; without a store it is always null.
     */
    fun cachedUser(): AuthUser? = store?.cachedUser()

    /**
     * Reads the store on every access rather than the in-memory tokens, so without a store this is
     * false even while a session is active in memory.
     */
    val hasStoredSession: Boolean
        get() = store?.refreshToken() != null

    /**
     * Authenticated GET; a 401 goes through the refresh path in send before any Unauthorized
     * reaches the caller.
     */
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
        val tokenToRevoke = refreshToken?.let { rotatedPair(it)?.second ?: it }
        // For example, memory holds spent token R1, the rotation map has R1 → (a2, R2) and the
        // store holds R2: R2 is revoked. With no recorded rotation, the in-memory token itself is
        // sent.
        if (tokenToRevoke != null) {
            try {
                // Sent unauthenticated, and any Throwable is swallowed, including an offline or
                // backend error, so logout never fails on the network step.
                send("POST", "/auth/logout", JSONObject().put("refreshToken", tokenToRevoke).toString(), authenticated = false)
            } catch (_: Throwable) {
                // Intentional: clear locally regardless.
            }
        }
        // Runs whether or not the revoke succeeded, so the local session is always gone when
        // logout returns normally.
        clearSession()
    }

    /** Forget the session. */
    fun clearSession() {
        // Memory is cleared first, then the store, then the rotation map; none of these steps can
        // suspend, so callers need no coroutine.
        accessToken = null
        refreshToken = null
        store?.clear()
        // rotations is companion-level, so this also forgets rotations recorded for other client
        // instances in the same process.
        rotations.clear()
    }

    /**
     * Load the stored session from disk into memory.
     *
     * Does not hit the network. Returns whether an access token was stored along
     * with the refresh token.
     */
    fun adoptStoredSession(): Boolean {
        // The local val shadows the nullable property so the two reads below need no safe calls.
        val store = store ?: return false
        // With no stored refresh token nothing is loaded and the in-memory tokens are left
        // untouched.
        val refresh = store.refreshToken() ?: return false
        refreshToken = refresh
        // When only the refresh token was stored, the next authenticated request carries no
        // bearer. It gets a 401, and because a refresh token is present, send goes to refreshOnce
        // instead of throwing Unauthorized.
        accessToken = store.accessToken()
        // Deliberately NOT validated here.
        return accessToken != null
    }

    /** Apply the token pair and cache the user. */
    private fun adoptSession(response: JSONObject): AuthUser {
        // getJSONObject throws JSONException when the key is missing; the tokens are applied
        // before the user is parsed, so a reply without "user" still leaves the new tokens
        // installed.
        val tokens = response.getJSONObject("tokens")
        applyTokens(tokens)
        // id, email and status are required; emailVerified falls back to false.
        val user = parseUser(response.getJSONObject("user"))
        // The user is cached only after both tokens and user parsed, so the store never holds a
        // user from a half-applied login.
        store?.saveCachedUser(user)
        return user
    }

    /**
     * Both strings are read before either field is assigned, so a reply missing either key throws
     * without changing memory or the store.
     */
    private fun applyTokens(tokens: JSONObject) {
        // getString throws JSONException when the key is absent.
        val a = tokens.getString("accessToken")
        val r = tokens.getString("refreshToken")
        accessToken = a
        refreshToken = r
        // Without a store the pair lives only in memory and is lost with the process.
        store?.saveTokens(a, r)
    }

    /**
     * Used for every login, code sign-in, demo sign-up and me(); any of the three getString keys
     * missing throws JSONException.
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
        // The address is trimmed and lower-cased with Kotlin's locale-independent lowercase; the
        // reply body is not read, only its failure matters.
        val body = JSONObject().put("email", email.trim().lowercase()).toString()
        // Unauthenticated, so a non-2xx reply always becomes ClientError.Backend, never a refresh
        // attempt.
        send("POST", "/auth/otp/request", body, authenticated = false)
    }

    /**
     * NO-PASSWORD LOGIN, step 2. Redeem the emailed code and SIGN IN.
     *
     * The response has the same shape as a password login's, so [adoptSession]
     * takes it the same way.
     */
    suspend fun signInWithCode(email: String, code: String): AuthUser {
        // The same normalisation as requestLoginCode, so both steps send an identical address; the
        // code is only trimmed.
        val body = JSONObject()
            .put("email", email.trim().lowercase())
            .put("code", code.trim())
            .toString()
        // adoptSession installs the tokens and caches the user from the reply, exactly as login
        // does.
        return adoptSession(send("POST", "/auth/otp/verify", body, authenticated = false))
    }

    /**
     * Lower-cased with Locale.ROOT, which gives the same result as the plain lowercase() used
     * elsewhere.
     */
    suspend fun requestPasswordReset(email: String) {
        // The positional false is the authenticated flag, so no bearer is sent and a 401 becomes
        // ClientError.Backend.
        send(
            "POST",
            "/auth/password/forgot",
            JSONObject().put("email", email.trim().lowercase(Locale.ROOT)).toString(),
            false,
        )
    }

    /**
     * leverage is read with getInt, so a missing or non-numeric value throws JSONException and
     * fails the whole list; createdAt is optional.
     */
    suspend fun accounts(): List<TradingAccountSummary> =
        objects(send("GET", "/accounts").getJSONArray("accounts")).map {
            // Fields are passed positionally, so their order must match the TradingAccountSummary
            // constructor.
            TradingAccountSummary(
                it.getString("id"),
                it.getString("accountNumber"),
                it.getString("environment"),
                it.getString("currencyCode"),
                it.getInt("leverage"),
                it.getString("accountStatus"),
                nullableString(it, "createdAt"),
            )
        }

    /**
     * The account id is placed into the query as given.
     */
    suspend fun accountState(tradingAccountId: String): AccountState {
        // currency defaults to "USD" and pricingHealthy to true; a missing positions array gives
        // an empty list through objects().
        val body = send("GET", "/execution/account?tradingAccountId=$tradingAccountId")
        return AccountState(
            body.optString("currency", "USD"),
            body.getString("balance"),
            body.getString("availableBalance"),
            body.getString("equity"),
            body.getString("usedMargin"),
            body.getString("freeMargin"),
            nullableString(body, "marginLevel"),
            body.getString("floatingPnl"),
            body.getInt("openPositions"),
            body.optBoolean("pricingHealthy", true),
            objects(body.optJSONArray("positions")).map(::parsePosition),
        )
    }

    /**
     * Only OPEN and PARTIALLY_CLOSED rows are kept; a row without "status" throws JSONException
     * from getString.
     */
    suspend fun openPositions(tradingAccountId: String): List<OpenPosition> =
        objects(send("GET", "/execution/positions?tradingAccountId=$tradingAccountId").getJSONArray("positions"))
            .filter { it.getString("status") == "OPEN" || it.getString("status") == "PARTIALLY_CLOSED" }
            .map(::parsePosition)

    /**
     * Reads the same positions endpoint as openPositions but keeps only CLOSED rows.
     */
    suspend fun history(tradingAccountId: String): List<ClosedTrade> {
        val positions =
            objects(send("GET", "/execution/positions?tradingAccountId=$tradingAccountId").getJSONArray("positions"))
                .filter { it.getString("status") == "CLOSED" }
        // Returning here skips both origin lookups when nothing has closed.
        if (positions.isEmpty()) return emptyList()

        // Origins are best effort: a failed lookup leaves every trade without one.
        val decisionSource = runCatching {
            // Maps decision id to its source; a decision without "source" maps to the empty
            // string, which is later treated as no origin.
            objects(send("GET", "/risk/decisions?tradingAccountId=$tradingAccountId").getJSONArray("decisions"))
                .associate { it.getString("id") to it.optString("source", "") }
        }.getOrDefault(emptyMap())

        // Chains order → risk decision → source, giving position id → source.
        val positionOrigin = runCatching {
            // Orders with a null or missing positionId are skipped by isNull. A missing
            // riskDecisionId reads as "" and finds no decision, so that entry maps to null. When
            // several orders share a position, associate keeps the last.
            objects(send("GET", "/execution/orders?tradingAccountId=$tradingAccountId").getJSONArray("orders"))
                .filter { !it.isNull("positionId") }
                .associate { it.getString("positionId") to decisionSource[it.optString("riskDecisionId")] }
        }.getOrDefault(emptyMap())

        // Each closed trade takes its origin by position id; null and blank sources both end up as
        // null.
        return positions.map {
            ClosedTrade(
                it.getString("id"),
                it.getString("symbol"),
                it.getString("side"),
                it.getString("openedQuantity"),
                it.getString("averageEntryPrice"),
                nullableString(it, "averageClosePrice"),
                it.getString("realizedNetPnl"),
                it.getString("commissionPaid"),
                it.optString("swapPaid", "0"),
                it.getString("openedAt"),
                nullableString(it, "closedAt"),
                nullableString(it, "closeReason"),
                positionOrigin[it.getString("id")]?.takeIf { source -> !source.isBlank() },
            )
        }
    }

    /**
     * Reads the raw order list and delegates the decision to AiCloseWarning.kavixAiPositionIds.
     */
    suspend fun kavixAiPositionIds(tradingAccountId: String): Set<String> {
        val value = send("GET", "/execution/orders?tradingAccountId=$tradingAccountId")
        val orders = value.getJSONArray("orders")
        // Each order contributes a (positionId, idempotencyKey) pair; either side is null when
        // absent or blank.
        return AiCloseWarning.kavixAiPositionIds(
            orders.objects().map { order ->
                order.nullableString("positionId") to order.nullableString("idempotencyKey")
            }
        )
    }

    /**
     * Shared by accountState and openPositions; the first six values are required and throw
     * JSONException if missing.
     */
    private fun parsePosition(value: JSONObject) = OpenPosition(
        value.getString("id"),
        value.getString("symbol"),
        value.getString("side"),
        value.getString("status"),
        value.getString("openQuantity"),
        value.getString("averageEntryPrice"),
        value.nullableString("stopLoss"),
        value.nullableString("takeProfit"),
        value.optString("marginReserved", "0"),
        value.nullableString("marketPrice"),
        value.nullableString("floatingPnl"),
        value.optString("floatingPnlStatus", "QUOTE_UNAVAILABLE"),
        // Defaults apply when the backend leaves these fields out.
        value.optString("contractSize", "100000"),
        value.optString("baseCurrency", ""),
        value.optString("quoteCurrency", "USD"),
    )

    // === Autopilot ==========================================================

    suspend fun autopilotStatus(tradingAccountId: String): AutopilotSnapshot {
        // Only "agent" is required; "account", "package" and "objective" are optional and read
        // with opt* calls.
        val reply = send("GET", "/autopilot?tradingAccountId=$tradingAccountId")
        val agent = reply.getJSONObject("agent")
        val account = reply.optJSONObject("account")
        val pkg = reply.optJSONObject("package")
        // scanned is null when the summary is absent or its "scanned" value is absent or JSON
        // null; otherwise it is the integer count.
        val scanned = agent.optJSONObject("lastRunSummary")?.let {
            if (it.has("scanned") && !it.isNull("scanned")) it.optInt("scanned") else null
        }
        // placed counts the "placed" array: a summary with three entries gives 3, a summary
        // without the array gives 0, and no summary at all gives null.
        val placed = agent.optJSONObject("lastRunSummary")?.let { it.optJSONArray("placed")?.length() ?: 0 }
        // A missing "account" object gives 0 free slots and 0 open positions; a missing "package"
        // gives null code and confidence.
        return AutopilotSnapshot(
            parseAgent(agent),
            account?.optInt("freeSlots", 0) ?: 0,
            account?.optInt("openPositions", 0) ?: 0,
            pkg?.optString("code"),
            pkg?.optString("minAiConfidence"),
            reply.optString("objectiveLabel", ""),
            lastRunScanned = scanned,
            lastRunPlaced = placed,
            dailyTargetPct = reply.optJSONObject("objective")?.optJSONObject("daily")?.nullableString("targetPct"),
            dailyRealisedPct = reply.optJSONObject("objective")?.optJSONObject("daily")?.nullableString("realisedPct"),
            dailyRealisedPnl = reply.optJSONObject("objective")?.optJSONObject("daily")?.nullableString("realisedPnl"),
            accountSource = account?.nullableString("source"),
            accountEquity = account?.nullableString("equity"),
        )
    }

    /**
     * Defaults fill fields the backend leaves out: timeframe "15m", 3 concurrent positions,
     * protectAfterObjective true and an empty watchlist; "status" is required.
     */
    private fun parseAgent(agent: JSONObject) = AutopilotAgent(
        agent.getString("status"),
        agent.optString("timeframe", "15m"),
        agent.optJSONArray("watchlist").strings(),
        agent.optInt("maxConcurrentPositions", 3),
        agent.nullableString("objectiveDailyPct"),
        agent.optBoolean("protectAfterObjective", true),
        agent.nullableString("haltReason"),
        agent.nullableString("haltedBy"),
        agent.nullableString("lastRunAt"),
        agent.nullableString("objectiveWeeklyPct"),
    )

    /**
     * Not idempotent, so no Idempotency-Key is sent; the reply's agent is parsed with the same
     * defaults as autopilotStatus.
     */
    suspend fun setAutopilot(tradingAccountId: String, enabled: Boolean): AutopilotAgent {
        val body = JSONObject().put("tradingAccountId", tradingAccountId).put("enabled", enabled)
        val reply = send("POST", "/autopilot/enable", body.toString())
        return parseAgent(reply.getJSONObject("agent"))
    }

    /**
     * The reason string goes to the server as given.
     */
    suspend fun haltAutopilot(tradingAccountId: String, reason: String): AutopilotAgent {
        val body = JSONObject().put("tradingAccountId", tradingAccountId).put("reason", reason)
        val reply = send("POST", "/autopilot/halt", body.toString())
        return parseAgent(reply.getJSONObject("agent"))
    }

    /**
     * The reply's agent reflects the state after the resume.
     */
    suspend fun resumeAutopilot(tradingAccountId: String): AutopilotAgent {
        val body = JSONObject().put("tradingAccountId", tradingAccountId)
        val reply = send("POST", "/autopilot/resume", body.toString())
        return parseAgent(reply.getJSONObject("agent"))
    }

    /**
     * The reply is decoded, so a failure throws, but its body is not used.
     */
    suspend fun runAutopilotNow(tradingAccountId: String) {
        val body = JSONObject().put("tradingAccountId", tradingAccountId)
        send("POST", "/autopilot/run", body.toString())
    }

    /**
     * limit is placed into the query unchanged; the default asks for 40 events.
     */
    suspend fun autopilotEvents(tradingAccountId: String, limit: Int = 40): List<AutopilotEvent> {
        val reply = send("GET", "/autopilot/events?tradingAccountId=$tradingAccountId&limit=$limit")
        // A missing "events" array throws JSONException; symbol is optional and detail and
        // createdAt default to "".
        return reply.getJSONArray("events").objects().map {
            AutopilotEvent(
                it.getString("type"),
                it.nullableString("symbol"),
                it.optString("detail", ""),
                it.optString("createdAt", ""),
            )
        }
    }

    // === Risk veto wall =====================================================

    suspend fun vetoWall(tradingAccountId: String, limit: Int = 50): VetoWall {
        // Only the account id is URL-encoded; limit is an Int and needs no encoding.
        val reply = send("GET", "/risk/wall?tradingAccountId=${tradingAccountId.query()}&limit=$limit")
        return parseVetoWall(reply)
    }

    suspend fun riskPacks(
        tradingAccountId: String,
        symbol: String,
        stopPips: Int,
        objectivePct: Double? = null
    ): RiskPacks {
        // Optional objective query parameter; numeric, no locale formatting.
        val objectiveQuery = if (objectivePct != null) "&objectivePct=$objectivePct" else ""
        // Encoded with the UTF-8 charset name, so spaces become '+'; stopPips is an Int and goes
        // in unencoded.
        val accountParam = URLEncoder.encode(tradingAccountId, "UTF-8")
        val symbolParam = URLEncoder.encode(symbol, "UTF-8")
        // For account "a b", symbol "EURUSD", 20 pips and objective 1.5 the path is
        // "/risk/packs?tradingAccountId=a+b&symbol=EURUSD&stopPips=20&objectivePct=1.5".
        val path = "/risk/packs?tradingAccountId=$accountParam&symbol=$symbolParam&stopPips=$stopPips$objectiveQuery"
        // Authenticated and not idempotent, as for any plain GET through send.
        val response = send("GET", path)
        // The echo fields fall back to the request values: symbol and stopPips default to what was
        // asked, price to a dash and equity to "0".
        return RiskPacks(
            symbol = response.optString("symbol", symbol),
            price = response.optString("price", "—"),
            stopPips = response.optInt("stopPips", stopPips),
            equity = response.optString("equity", "0"),
            currency = response.optString("currency", "USD"),
            selected = response.nullableString("selected"),
            disclosure = response.optString("disclosure", ""),
            objective = response.optJSONObject("objective")?.let { obj ->
                ObjectiveMath(
                    objectivePct = obj.optString("objectivePct", "0"),
                    objectiveAmount = obj.optString("objectiveAmount", "0"),
                    riskPerTrade = obj.optString("riskPerTrade", "0"),
                    rewardPerWin = obj.optString("rewardPerWin", "0"),
                    netRRequired = obj.optString("netRRequired", "0"),
                    winsRequiredAtBreakEvenLosses = obj.optInt("winsRequiredAtBreakEvenLosses", 0),
                    worstCaseAtDailyLimit = obj.optString("worstCaseAtDailyLimit", "0"),
                    label = obj.optString("label", "Trader-selected objective — not guaranteed.")
                )
            },
            packs = response.getJSONArray("packs").objects().map { pack ->
                val outlook = pack.getJSONObject("outlook")
                // winRatePct, net and netPct are required; outcome defaults to "FLAT" and
                // cappedByDrawdown to false.
                val scenarios = outlook.getJSONArray("scenarios").objects().map { scenario ->
                    PackScenario(
                        winRatePct = scenario.getInt("winRatePct"),
                        net = scenario.getString("net"),
                        netPct = scenario.getString("netPct"),
                        outcome = scenario.optString("outcome", "FLAT"),
                        cappedByDrawdown = scenario.optBoolean("cappedByDrawdown", false)
                    )
                }
                // The required fields use get*, so one pack missing any of them throws
                // JSONException and fails the whole call rather than dropping that pack.
                RiskPack(
                    code = pack.getString("code"),
                    name = pack.getString("name"),
                    tagline = pack.optString("tagline", ""),
                    horizon = pack.optString("horizon", ""),
                    frequency = pack.optString("frequency", ""),
                    holding = pack.optString("holding", ""),
                    riskPerTradePct = pack.getString("riskPerTradePct"),
                    maxDailyLossPct = pack.getString("maxDailyLossPct"),
                    maxTradesPerDay = pack.getInt("maxTradesPerDay"),
                    maxOpenPositions = pack.getInt("maxOpenPositions"),
                    minAiConfidence = pack.getString("minAiConfidence"),
                    minRiskReward = pack.getString("minRiskReward"),
                    riskPerTrade = pack.getString("riskPerTrade"),
                    maxDailyLoss = pack.getString("maxDailyLoss"),
                    maxWeeklyLoss = pack.getString("maxWeeklyLoss"),
                    lots = pack.getString("lots"),
                    marginRequired = pack.getString("marginRequired"),
                    lossIfStopHit = pack.getString("lossIfStopHit"),
                    gainIfTargetHit = pack.getString("gainIfTargetHit"),
                    belowMinimumLot = pack.optBoolean("belowMinimumLot", false),
                    notes = pack.optJSONArray("notes").strings(),
                    // Falls back to the older objective* keys when the goal* keys are absent.
                    goalDailyPct = pack.nullableString("goalDailyPct")
                        ?: pack.nullableString("objectiveDailyPct"),
                    goalWeeklyPct = pack.nullableString("goalWeeklyPct")
                        ?: pack.nullableString("objectiveWeeklyPct"),
                    outlook = PackOutlook(
                        tradesPerMonth = outlook.getInt("tradesPerMonth"),
                        tradesAssumption = outlook.optString("tradesAssumption", ""),
                        breakEvenWinRatePct = outlook.getString("breakEvenWinRatePct"),
                        scenarios = scenarios,
                        disclaimer = outlook.optString("disclaimer", "")
                    )
                )
            }
        )
    }

    /**
     * Each package needs a "defaults" object; a package without one throws JSONException.
     */
    suspend fun tradingStyles(): List<TradingStyle> {
        val response = send("GET", "/risk/packages")
        return response.getJSONArray("packages").objects().map { item ->
            val defaults = item.getJSONObject("defaults")
            // Values read with get(...).toString() are accepted as JSON numbers or strings. opt
            // returns null only when the key is absent, and only then does the dash appear.
            TradingStyle(
                code = item.getString("code"),
                name = item.getString("name"),
                tagline = item.optString("tagline", ""),
                horizon = item.optString("horizon", ""),
                frequency = item.optString("frequency", ""),
                holding = item.optString("holding", ""),
                riskPerTradePct = defaults.get("riskPerTradePct").toString(),
                maxDailyLossPct = defaults.get("maxDailyLossPct").toString(),
                maxWeeklyLossPct = defaults.get("maxWeeklyLossPct").toString(),
                maxDrawdownPct = defaults.get("maxDrawdownPct").toString(),
                maxOpenPositions = defaults.getInt("maxOpenPositions"),
                maxTradesPerDay = defaults.getInt("maxTradesPerDay"),
                minRiskReward = defaults.opt("minRiskReward")?.toString() ?: "—",
                minConfidence = defaults.opt("minAiConfidence")?.toString() ?: "—"
            )
        }
    }

    /**
     * Sent as an idempotent PUT, so a retry of the same account and style, with its style-derived
     * reason, reuses one key until a reply decodes.
     */
    suspend fun selectTradingStyle(tradingAccountId: String, styleCode: String) {
        send(
            method = "PUT",
            path = "/risk/profile",
            idempotent = true,
            body = JSONObject()
                .put("tradingAccountId", tradingAccountId)
                .put("package", styleCode)
                .put("reason", "Trader selected the $styleCode trading style on Android")
                .toString()
        )
    }

    /**
     * Sends one entry proposal for a risk decision; the optional parameters are only included when
     * given.
     */
    suspend fun evaluate(
        tradingAccountId: String,
        symbol: String,
        side: String,
        entry: String,
        stop: String,
        target: String,
        target2: String? = null,
        timeframe: String? = null,
        source: String = "AI_PLAN",
        requestedQuantity: String? = null
    ): RiskDecision {
        // purpose is always "ENTRY"; source defaults to "AI_PLAN" and is sent as given.
        val body = JSONObject()
            .put("tradingAccountId", tradingAccountId)
            .put("symbol", symbol)
            .put("side", side)
            .put("purpose", "ENTRY")
            .put("source", source)
            .put("entry", entry)
            .put("stop", stop)
            .put("target", target)
        // A null optional is left out of the body rather than sent as JSON null.
        if (target2 != null) body.put("target2", target2)
        if (timeframe != null) body.put("timeframe", timeframe)
        if (requestedQuantity != null) body.put("requestedQuantity", requestedQuantity)
        // Idempotent, so repeating an identical evaluation after a failure reuses the same key
        // until one succeeds.
        val response = send(
            method = "POST",
            path = "/risk/evaluations",
            idempotent = true,
            body = body.toString()
        )
        // A reply without "decision" throws JSONException.
        val decision = response.getJSONObject("decision")
        return parseDecision(decision)
    }

    /**
     * Required keys throw when missing; the numeric fields are nullable strings and reasons
     * default to an empty list.
     */
    private fun parseDecision(decision: JSONObject): RiskDecision {
        return RiskDecision(
            id = decision.getString("id"),
            status = decision.getString("status"),
            symbol = decision.getString("symbol"),
            side = decision.getString("side"),
            approvedQuantity = decision.nullableString("approvedQuantity"),
            riskAmount = decision.nullableString("riskAmount"),
            riskPct = decision.nullableString("riskPct"),
            riskReward = decision.nullableString("riskReward"),
            // The calculated trade projection — what you'd make or lose at stop / target /
            // target2. Null when the reply carries none.
            projection = decision.optJSONObject("projection")?.let { p -> parseProjection(p) },
            reasons = decision.optJSONArray("reasons").objects().map { reason ->
                RiskReason(
                    code = reason.optString("code", ""),
                    detail = reason.optString("detail", ""),
                    outcome = reason.optString("outcome", "")
                )
            }
        )
    }

    /**
     * Every field except target2 and netProfitAtTarget2 is required, so a projection missing one
     * throws and fails the whole evaluate call.
     */
    private fun parseProjection(p: JSONObject): TradeProjection {
        return TradeProjection(
            riskAmount = p.getString("riskAmount"),
            approvedQuantity = p.getString("approvedQuantity"),
            entry = p.getString("entry"),
            stop = p.getString("stop"),
            target = p.getString("target"),
            target2 = p.nullableString("target2"),
            netLossAtStop = p.getString("netLossAtStop"),
            lossAccountImpactPct = p.getString("lossAccountImpactPct"),
            netProfitAtTarget = p.getString("netProfitAtTarget"),
            targetAccountImpactPct = p.getString("targetAccountImpactPct"),
            netProfitAtTarget2 = p.nullableString("netProfitAtTarget2"),
            riskReward = p.getString("riskReward"),
            estimatedCommission = p.getString("estimatedCommission"),
            estimatedSpreadCost = p.getString("estimatedSpreadCost"),
            disclosure = p.optString("disclosure", "")
        )
    }

    /**
     * Places the order tied to an earlier risk decision; the decision id travels in the body.
     */
    suspend fun placeApprovedOrder(
        tradingAccountId: String,
        riskDecisionId: String,
        symbol: String,
        side: String,
        stopLoss: String?,
        takeProfit: String?,
    ): FilledOrder {
        // orderType is fixed to "MARKET"; there is no parameter for any other type.
        val body = JSONObject()
            .put("tradingAccountId", tradingAccountId)
            .put("symbol", symbol)
            .put("side", side)
            // Market orders only.
            .put("orderType", "MARKET")
            .put("riskDecisionId", riskDecisionId)
        // Null protections are left out of the body rather than sent as null.
        if (stopLoss != null) body.put("stopLoss", stopLoss)
        if (takeProfit != null) body.put("takeProfit", takeProfit)
        // POST /execution/orders returns { order, fills } — not a flat order.
        val response = send("POST", "/execution/orders", body.toString(), idempotent = true)
        // The reply wraps the order; a reply without "order" throws JSONException.
        val order = response.getJSONObject("order")
        // A missing fills array gives an empty list, and then commission is null.
        val fills = response.optJSONArray("fills").objects()
        // Only the first fill's commission is used; later fills are not summed.
        return FilledOrder(
            id = order.getString("id"),
            positionId = order.nullableString("positionId"),
            status = order.getString("status"),
            symbol = order.getString("symbol"),
            side = order.getString("side"),
            filledQuantity = order.optString("filledQuantity", "0"),
            averageFillPrice = order.nullableString("averageFillPrice"),
            stopLoss = order.nullableString("stopLoss"),
            takeProfit = order.nullableString("takeProfit"),
            commission = fills.firstOrNull()?.nullableString("commission"),
        )
    }

    /**
     * The reason is part of the body and therefore of the key signature, so repeated closes of one
     * position with the default reason share a key until one succeeds.
     */
    suspend fun closePosition(positionId: String, reason: String = "Trader closed the position from Android") {
        send(
            "POST",
            "/execution/positions/$positionId/close",
            JSONObject().put("reason", reason).toString(),
            idempotent = true,
        )
    }

    /**
     * quantityLots is sent as the caller's string; no parsing or range check happens here.
     */
    suspend fun partialClose(
        positionId: String,
        quantityLots: String,
        reason: String = "Trader partially closed the position from Android",
    ) {
        val body = JSONObject().put("quantityLots", quantityLots).put("reason", reason)
        send(
            "POST",
            "/execution/positions/$positionId/partial-close",
            body.toString(),
            idempotent = true,
        )
    }

    /**
     * A null stop or target is omitted, so only the fields the caller passes are sent; the fixed
     * reason is always included.
     */
    suspend fun updateProtection(positionId: String, stopLoss: String?, takeProfit: String?) {
        val body = JSONObject().put("reason", "Trader updated position protection from Android")
        if (stopLoss != null) body.put("stopLoss", stopLoss)
        if (takeProfit != null) body.put("takeProfit", takeProfit)
        send("PATCH", "/execution/positions/$positionId/protection", body.toString(), idempotent = true)
    }

    /**
     * Asks the backend to process pending market events for the given trading account.
     */
    suspend fun processMarketEvents(tradingAccountId: String) {
        // Idempotent, so a repeat for the same account after a failure carries the same key.
        send(
            method = "POST",
            path = "/execution/process",
            body = JSONObject().put("tradingAccountId", tradingAccountId).toString(),
            idempotent = true,
        )
    }

    /** Catalog of subscription plans. */
    suspend fun subscriptionCatalog(): SubscriptionCatalog =
        PlanParsing.catalog(send("GET", "/subscriptions/plans", authenticated = false))

    /**
     * Fetches the whole catalog on every call and returns only its plans.
     */
    suspend fun subscriptionPlans(): List<SubscriptionPlan> = subscriptionCatalog().plans

    /** The account's current plan + access. */
    suspend fun currentSubscription(): CurrentSubscription =
        PlanParsing.current(send("GET", "/subscriptions/me"))

    /**
     * SELF-SERVE plan request. POSTs the plan code with an optional note. Distinct from
     * [startTrial].
     */
    suspend fun requestPlan(planCode: String, note: String? = null): PlanRequestReceipt {
        // Idempotent: repeating the same plan and note reuses one key until a reply decodes.
        val body = send(
            "POST",
            "/subscriptions/request",
            PlanRequests.requestBody(planCode, note).toString(),
            idempotent = true,
        )
        // Fall back to default wording so the confirmation never renders blank.
        return PlanRequestReceipt(
            planCode = body.nullableString("requested") ?: planCode,
            status = body.nullableString("status") ?: "RECEIVED",
            note = body.nullableString("note")
                ?: "KAVIX will contact you to activate this plan. No payment was taken.",
        )
    }

    /**
     * Start the free trial server-side. Fails locally when no valid trial body can be built
     * from the given balance.
     */
    suspend fun startTrial(planCode: String, accountBalanceUsd: Double): TrialReceipt {
        // A null body from trialBody fails before any network call, with code
        // INVALID_TRIAL_REQUEST and no HTTP status.
        val body = PlanRequests.trialBody(planCode, accountBalanceUsd)
            ?: throw ClientError.Backend(
                message = "Enter your MT5 account balance in USD to start the free month.",
                code = "INVALID_TRIAL_REQUEST",
            )
        // Idempotent, so retrying the same plan and balance reuses the key.
        val response = send("POST", "/subscriptions/trial", body.toString(), idempotent = true)
        val subscription = response.optJSONObject("subscription")
        // Falls back to the requested plan code when the reply lacks subscription.plan.code.
        val returnedPlanCode = subscription?.optJSONObject("plan")?.nullableString("code") ?: planCode
        return TrialReceipt(
            planCode = returnedPlanCode,
            status = subscription?.nullableString("status"),
            trialEndsAt = response.nullableString("trialEndsAt"),
            amountCharged = if (response.has("amountCharged") && !response.isNull("amountCharged")) {
                response.get("amountCharged").toString()
            } else {
                null
            },
        )
    }

    /**
     * Unauthenticated; both flags default to false when missing, so a reply without them reads as
     * unhealthy and disabled.
     */
    suspend fun aiStatus(): Pair<Boolean, Boolean> {
        val status = send("GET", "/ai/status", authenticated = false)
        return status.optBoolean("healthy", false) to status.optBoolean("executionEnabled", false)
    }

    /**
     * The symbol is upper-cased before it is placed into the path.
     */
    suspend fun aiAnalysis(symbol: String, timeframe: String): JSONObject {
        val envelope = send(
            "GET",
            "/ai/analysis/${symbol.uppercase()}?timeframe=$timeframe",
            authenticated = false,
        )
        // A reply without "analysis" throws JSONException; the object is returned unparsed.
        return envelope.getJSONObject("analysis")
    }

    /**
     * Creates an account, signs in, then sets it up. Only the sign-in and account lookup are
     * fatal; later setup failures are reported in the result.
     */
    suspend fun startInstantDemo(startingCapital: String, style: String): DemoAccess {
        // An empty JSON object is posted, without authentication.
        val created = send(
            "POST",
            "/auth/demo",
            JSONObject().toString(),
            authenticated = false,
        )
        // Tokens are installed before accounts() runs, so that call is authenticated.
        val user = adoptSession(created)
        val credentials = created.optJSONObject("credentials")
        // optString without a default gives "" for a missing key, and orEmpty covers a missing
        // credentials object, so both values are never null.
        val email = credentials?.optString("email").orEmpty()
        val password = credentials?.optString("password").orEmpty()

        // Only the first listed account is used for the setup steps below.
        val account = accounts().firstOrNull()
            ?: throw ClientError.Backend("The account was created, but the server returned no trading account for it.")

        // Follow-up setup steps are best effort; failures are reported to the caller instead of aborting.
        val problems = buildList {
            // The style is chosen before funding; each step runs even if the other failed, and a
            // failure adds a message instead of throwing.
            runCatching { selectTradingStyle(account.id, style) }
                .onFailure { add("no risk mandate could be set, so orders will be refused until a trading style is chosen") }
            // The deposit uses the account's own currency rather than the default.
            runCatching { fundPracticeAccount(account.id, startingCapital, currency = account.currency) }
                .onFailure { add("the starting capital could not be credited, so the balance is zero") }
        }

        // With no problems the joined string is blank and becomes null; two failures are joined
        // with "; ".
        return DemoAccess(user, email, password, account, startingCapital, problems.joinToString("; ").ifBlank { null })
    }

    /**
     * The address is trimmed and lower-cased; the password is sent as typed.
     */
    suspend fun register(email: String, password: String): String {
        val response = send(
            "POST",
            "/auth/register",
            JSONObject().put("email", email.trim().lowercase()).put("password", password).toString(),
            authenticated = false,
        )
        // A missing or blank "message" falls back to the fixed wording.
        return response.optString("message").ifBlank {
            "Check your email. We have sent a message to that address with what to do next."
        }
    }

    /**
     * paymentMethod is always "SANDBOX"; the amount string is sent as given.
     */
    suspend fun fundPracticeAccount(tradingAccountId: String, amount: String, currency: String = "USD") {
        val body = JSONObject()
            .put("tradingAccountId", tradingAccountId)
            .put("currency", currency)
            .put("amount", amount)
            .put("paymentMethod", "SANDBOX")
        // Idempotent, so a repeat of the same deposit reuses one key until it succeeds.
        send("POST", "/deposits", body.toString(), idempotent = true)
    }

    /**
     * A missing "tickets" array gives an empty list.
     */
    suspend fun supportTickets(): List<SupportTicket> {
        val response = send("GET", "/support/tickets")
        return response.optJSONArray("tickets").objects().map(::parseTicket)
    }

    suspend fun supportTicket(id: String): SupportTicket {
        // The ticket id is placed into the path as given.
        val response = send("GET", "/support/tickets/$id")
        return parseTicket(response.getJSONObject("ticket"))
    }

    /**
     * priority defaults to "NORMAL"; the body text is sent unchanged.
     */
    suspend fun openSupportTicket(subject: String, category: String, body: String, priority: String = "NORMAL"): SupportTicket {
        val payload = JSONObject()
            .put("subject", subject)
            .put("category", category)
            .put("priority", priority)
            .put("body", body)
        // Idempotent, so resubmitting the same ticket reuses the key until one is created.
        val response = send("POST", "/support/tickets", payload.toString(), idempotent = true)
        return parseTicket(response.getJSONObject("ticket"))
    }

    suspend fun replyToSupportTicket(id: String, body: String) {
        // Sending the same text to the same ticket twice shares a key until one succeeds.
        send("POST", "/support/tickets/$id/messages", JSONObject().put("body", body).toString(), idempotent = true)
    }

    suspend fun closeSupportTicket(id: String) {
        // An empty JSON object is posted, so every close of one ticket has the same signature.
        send("POST", "/support/tickets/$id/close", "{}", idempotent = true)
    }

    // ── Support & feedback ─────────────────────────────

    private fun parseTicket(o: JSONObject) = SupportTicket(
        id = o.getString("id"),
        reference = o.optString("reference", ""),
        subject = o.optString("subject", ""),
        category = o.optString("category", "OTHER"),
        priority = o.optString("priority", "NORMAL"),
        status = o.optString("status", "OPEN"),
        lastMessageAt = nullableString(o, "lastMessageAt"),
        createdAt = o.optString("createdAt", ""),
        messageCount = o.optJSONObject("_count")?.optInt("messages")
            ?: o.optJSONArray("messages")?.length() ?: 0,
        messages = objects(o.optJSONArray("messages")).map { m ->
            SupportMessage(
                id = m.optString("id", ""),
                fromAgent = m.optBoolean("fromAgent", false),
                body = m.optString("body", ""),
                createdAt = m.optString("createdAt", ""),
            )
        },
    )

    // ── Performance ────────────────────────────────────────────

    suspend fun performance(days: Int? = null, tradingAccountId: String? = null): PerformanceReport {
        // Builds the path with performancePath, so only the given filters appear in the query.
        val body = send("GET", performancePath(days, tradingAccountId))
        // "summary" is required; "reliability" falls back to an empty object, so its fields take
        // their defaults.
        val s = body.getJSONObject("summary")
        val r = body.optJSONObject("reliability") ?: JSONObject()
        // In org.json, isNull is also true for a missing key, so absent winRate, profitFactor and
        // averageHoldingMinutes all give null.
        return PerformanceReport(
            closedTrades = s.optInt("closedTrades", 0),
            openPositions = s.optInt("openPositions", 0),
            wins = s.optInt("wins", 0),
            losses = s.optInt("losses", 0),
            winRate = if (s.isNull("winRate")) null else s.optDouble("winRate"),
            netPnl = s.optString("netPnl", "0.00"),
            grossPnl = s.optString("grossPnl", "0.00"),
            commission = s.optString("commission", "0.00"),
            swap = s.optString("swap", "0.00"),
            averageWin = nullableString(s, "averageWin"),
            averageLoss = nullableString(s, "averageLoss"),
            profitFactor = if (s.isNull("profitFactor")) null else s.optDouble("profitFactor"),
            expectancy = nullableString(s, "expectancy"),
            bestTrade = nullableString(s, "bestTrade"),
            worstTrade = nullableString(s, "worstTrade"),
            maxDrawdown = s.optString("maxDrawdown", "0.00"),
            averageHoldingMinutes = if (s.isNull("averageHoldingMinutes")) null
            else s.optInt("averageHoldingMinutes"),
            reliabilityStatus = r.optString("status", "INSUFFICIENT_SAMPLE"),
            reliabilityDetail = r.optString("detail", ""),
            minimumTrades = r.optInt("minimumTrades", 30),
            equityCurve = objects(body.optJSONArray("equityCurve"))
                .mapNotNull { it.optString("cumulativeNetPnl").toDoubleOrNull() },
            bySymbol = objects(body.optJSONArray("bySymbol")).map {
                // Groups default to an empty key, zero counts and "0.00".
                PerformanceGroup(
                    it.optString("key", ""), it.optInt("trades", 0),
                    it.optInt("wins", 0), it.optString("netPnl", "0.00"),
                )
            },
            recent = objects(body.optJSONArray("recent")).map {
                // Every field defaults, so a sparse row never fails the report.
                ClosedTradeRow(
                    symbol = it.optString("symbol", ""),
                    side = it.optString("side", ""),
                    quantity = it.optString("openedQuantity", ""),
                    entry = it.optString("averageEntryPrice", ""),
                    close = it.optString("averageClosePrice", ""),
                    netPnl = it.optString("realizedNetPnl", "0.00"),
                    closedAt = it.optString("closedAt", ""),
                )
            },
            curve = objects(body.optJSONArray("equityCurve"))
                .mapNotNull { p ->
                    p.optString("cumulativeNetPnl").toDoubleOrNull()?.let {
                        // A point whose cumulativeNetPnl does not parse as a number is dropped;
                        // "at" may be null.
                        CurvePoint(
                            at = nullableString(p, "at"),
                            cumulative = it,
                        )
                    }
                },
            bySide = objects(body.optJSONArray("bySide")).map {
                // Same group shape as bySymbol.
                PerformanceGroup(
                    it.optString("key", ""), it.optInt("trades", 0),
                    it.optInt("wins", 0), it.optString("netPnl", "0.00"),
                )
            },
            byAssetClass = objects(body.optJSONArray("byAssetClass")).map {
                // Same group shape as bySymbol.
                PerformanceGroup(
                    it.optString("key", ""), it.optInt("trades", 0),
                    it.optInt("wins", 0), it.optString("netPnl", "0.00"),
                )
            },
            startingBalance = listOf("startingBalance", "openingBalance", "balanceAtStart").firstNotNullOfOrNull { key ->
                when {
                    // Keys are tried in order, and for each key the summary is checked before the
                    // top level; the first value that parses as a number wins.
                    s.has(key) && !s.isNull(key) -> s.optString(key).toDoubleOrNull()
                    // A key present with a non-numeric value gives null and the search moves to
                    // the next key.
                    body.has(key) && !body.isNull(key) -> body.optString(key).toDoubleOrNull()
                    else -> null
                }
            },
            daily = objects(body.optJSONArray("daily") ?: body.optJSONArray("dailyPnl")).mapNotNull { entry ->
                val day = nullableString(entry, "date") ?: nullableString(entry, "day")
                // Only the first ten characters are parsed, so a full ISO timestamp is cut to its
                // date part.
                val parsedDay = try {
                    // A missing date drops the entry.
                    day?.take(10)?.let(LocalDate::parse) ?: return@mapNotNull null
                } catch (e: Throwable) {
                    // An unparsable date also drops the entry instead of failing the report.
                    return@mapNotNull null
                }
                // "netPnl" is preferred, then "pnl"; neither present, or not numeric, drops the
                // entry.
                val net = nullableString(entry, "netPnl") ?: nullableString(entry, "pnl")
                val parsedPnl = net?.toDoubleOrNull() ?: return@mapNotNull null
                // Only entries with both a valid date and a numeric amount reach the list.
                DailyPnl(parsedDay, parsedPnl)
            },
        )
    }

    // ── AI support agent ─────────────────────

    /** Asks the in-app support agent a question. A 429 or 402 reply from the backend
     *  becomes [AgentReply.Limited]; other backend errors are rethrown. */
    suspend fun askAgent(
        question: String,
        accountId: String?,
        language: String,
        history: List<Pair<String, String>> = emptyList(),
    ): AgentReply = try {
        // A plain JSON request; streaming uses streamAgent instead.
        val s = send("POST", "/support/agent/chat", agentBody(question, accountId, language, history))
        // answer defaults to "" and dataStatus to "UNAVAILABLE".
        AgentReply.Answer(s.optString("answer", ""), s.optString("dataStatus", "UNAVAILABLE"))
    } catch (e: ClientError.Backend) {
        // Only 429 and 402 become Limited; a blank message falls back to the fixed text, and every
        // other backend error is rethrown.
        if (e.status == 429 || e.status == 402) AgentReply.Limited(
            e.message?.takeIf { it.isNotBlank() }
                ?: "Today's KAVIX AI limit is used. It resets at midnight IST.",
        ) else throw e
    }

    /**
     * Shared by askAgent and streamAgent, so both send the same body shape.
     */
    private fun agentBody(
        question: String,
        accountId: String?,
        language: String,
        history: List<Pair<String, String>>,
    ): String = JSONObject()
        .put("question", question.take(SupportChat.QUESTION_MAX))
        .put("language", if (language == "hi" || language == "kn") language else "en")
        .put(
            "history",
            JSONArray().apply {
                // Only the last ten turns are sent, each text cut to HISTORY_TEXT_MAX; any
                // language other than the two listed codes is sent as "en".
                history.takeLast(10).forEach { (role, text) ->
                    put(JSONObject().put("role", role).put("text", text.take(SupportChat.HISTORY_TEXT_MAX)))
                }
            },
        )
        .apply { if (accountId != null) put("accountId", accountId) }
        .toString()

    /**
     * Streams one public chat turn from `POST /support/agent/chat/stream`. A 401
     * refreshes the bearer once and retries. Returns null on any hard failure.
     */
    suspend fun streamAgent(
        question: String,
        accountId: String?,
        language: String,
        history: List<Pair<String, String>>,
        onDelta: (String) -> Unit,
    ): AgentReply? = withContext(Dispatchers.IO) {
        // The path is fixed so the headers and the URL are built from the same value.
        val path = "/support/agent/chat/stream"
        // The body is built once and reused by both attempts, so a retry sends identical content.
        val body = agentBody(question, accountId, language, history)
        // The same sink and parser serve both attempts, so anything fed during the first call
        // stays in them.
        val sink = StreamedAnswer(onDelta)
        val parser = SseParser()
        // One streamed POST. Each line is fed back to the parser with its newline restored, so the
        // parser sees line breaks.
        suspend fun attempt(): StreamResponse? {
            return try {
                // Headers come from requestHeaders, so the current bearer is attached; no
                // idempotency key is sent.
                transport.stream(
                    "POST",
                    url(path),
                    requestHeaders("POST", path, body, authenticated = true, idempotent = false),
                    body,
                ) { line ->
                    parser.feed(line + "\n").forEach { sink.accept(it) }
                }
            } catch (_: ClientError.Offline) {
                // Only an offline failure becomes null here; any other exception propagates from
                // streamAgent.
                null
            }
        }

        // No response at all ends the turn with null.
        var response = attempt() ?: return@withContext null
        // One refresh and one retry only; a second 401 is not retried and falls through to the
        // checks below.
        if (response.status == 401) {
            // Both REJECTED and UNAVAILABLE end with null, so the caller cannot tell them apart
            // here.
            if (refreshOnce() != Refresh.DONE) return@withContext null
            response = attempt() ?: return@withContext null
        }
        // A limit reply is returned as Limited before the generic status check.
        SupportChat.limitMessage(response.status, response.errorBody)?.let {
            return@withContext AgentReply.Limited(it)
        }
        // Any other non-2xx status gives null.
        if (response.status !in 200..299) return@withContext null
        // A 2xx reply that is not an event stream is also treated as a failure.
        if (!response.contentType.orEmpty().contains("text/event-stream")) return@withContext null
        // finish flushes any event still buffered after the last line.
        parser.finish().forEach { sink.accept(it) }
        // The sink assembles the reply from every accepted event.
        sink.result()
    }

    /** Live caps for the panel. */
    suspend fun supportLimits(): SupportLimits? = runCatching {
        // Any failure, parsing included, gives null rather than an exception.
        SupportChat.parseLimits(send("GET", "/support/limits"))
    }.getOrNull()

    /** Synthesises speech for a short agent reply. */
    suspend fun supportTts(text: String, language: String): TtsResult = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, then delegates to the support TTS helper.
        supportTtsRequest(text, language)
    }

    /** Text-to-speech through the voice desk. */
    suspend fun voiceDeskTts(text: String, lang: String, call: String): TtsResult =
        withContext(Dispatchers.IO) { voiceDeskTtsRequest(call, lang, text) }

    /** Posts a chat request to the voice desk. */
    suspend fun voiceDeskChat(body: String): JSONObject =
        voiceDesk("POST", "/api/ai/chat", body)

    /** Call-lifecycle audit pings: fire-and-forget, their result is never read. */
    suspend fun voiceAudit(call: String, step: String, text: String) {
        // Every failure is swallowed, so an audit ping never disturbs the call flow.
        runCatching {
            val body = JSONObject()
                .put("brand", "kavix")
                .put("call", call)
                .put("step", step)
                .put("text", text.take(600))
                .toString()
            // The text is cut to 600 characters before sending.
            voiceDesk("POST", "/api/ai/voice-audit", body)
        }
    }

    /** The trade-unlock gate. Status is a GET; the others are POSTs. */
    suspend fun tradeUnlockStatus(): JSONObject =
        voiceDesk("GET", "/api/ai/trade-unlock?brand=kavix", null)

    /**
     * The brand field is fixed; lang is passed as given.
     */
    suspend fun tradeUnlockSend(lang: String): JSONObject =
        voiceDesk(
            "POST",
            "/api/ai/trade-unlock/send",
            JSONObject().put("brand", "kavix").put("lang", lang).toString(),
        )

    /**
     * The code is trimmed before it is sent.
     */
    suspend fun tradeUnlockVerify(code: String): JSONObject =
        voiceDesk(
            "POST",
            "/api/ai/trade-unlock/verify",
            JSONObject().put("brand", "kavix").put("code", code.trim()).toString(),
        )

    /**
     * Sends only the brand; nothing identifies the session in the body.
     */
    suspend fun tradeUnlockLock(): JSONObject =
        voiceDesk("POST", "/api/ai/trade-unlock/lock", JSONObject().put("brand", "kavix").toString())

    /**
     * All voice-desk calls run on the IO dispatcher, then go through the voice-desk helper.
     */
    private suspend fun voiceDesk(method: String, path: String, body: String?): JSONObject =
        withContext(Dispatchers.IO) { voiceDeskRequest(path, method, body) }

    /**
     * The helper receives this client so it can use its transport and headers.
     */
    private suspend fun supportTtsRequest(text: String, language: String): TtsResult =
        KavixBackendClientSupportTts(text, language, this).run()

    /**
     * Note the argument order: call, lang, text here, but text, lang, call into the helper.
     */
    private suspend fun voiceDeskTtsRequest(call: String, lang: String, text: String): TtsResult =
        KavixBackendClientVoiceDeskTts(text, lang, call, this).run()

    /**
     * Note the order switch: path, method here, method, path into the helper.
     */
    private suspend fun voiceDeskRequest(path: String, method: String, body: String?): JSONObject =
        KavixBackendClientVoiceDesk(method, path, body, this).run()

    /**
     * Best-effort audit record of a completed turn; a failed send is swallowed.
     */
    suspend fun auditAgent(
        accountId: String?,
        question: String,
        answer: String?,
        dataStale: Boolean,
    ) {
        // The question is cut to QUESTION_MAX and the answer is cleaned and cut to 2000
        // characters; a null or blank answer is sent as "-".
        val body = JSONObject()
            .put("question", question.take(SupportChat.QUESTION_MAX))
            .put("answer", SupportChat.cleanQuestion(answer.orEmpty()).take(2000).ifBlank { "-" })
            .put("dataStale", dataStale)
            .apply { if (accountId != null) put("accountId", accountId) }
            .toString()
        // The result and any failure are discarded.
        runCatching { send("POST", "/support/agent/audit", body) }
    }

    /**
     * The current access token's server-side `sid` claim, or null when no token is held or the
     * claim is absent. The JWT payload is base64url-decoded WITHOUT verifying the signature.
     */
    fun currentSessionId(): String? = runCatching {
        // The non-local return exits currentSessionId directly with null when no token is held.
        val token = accessToken ?: return null
        // A JWT is three dot-separated segments; the middle one is the payload, and a token
        // without a dot gives null.
        val payload = token.split('.').getOrNull(1) ?: return null
        // Decoded as URL-safe base64 without padding or wrapping, matching the JWT encoding;
        // malformed input throws and runCatching turns it into null.
        val decoded = String(android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP))
        // optString gives "" for a missing claim, so an absent or blank sid returns null.
        org.json.JSONObject(decoded).optString("sid").takeIf { it.isNotBlank() }
    }.getOrNull()

    suspend fun sessions(): List<SessionRow> {
        val reply = send("GET", "/sessions")
        // A missing "sessions" array gives an empty list; only "id" is required.
        return reply.optJSONArray("sessions").objects().map {
            SessionRow(
                id = it.getString("id"),
                createdAt = it.optString("createdAt"),
                lastUsedAt = it.nullableString("lastUsedAt"),
                expiresAt = it.nullableString("expiresAt"),
                revokedAt = it.nullableString("revokedAt"),
                ipAddress = it.nullableString("ipAddress"),
                userAgent = it.nullableString("userAgent"),
            )
        }
    }

    suspend fun revokeSession(id: String) {
        // The session id is placed into the path as given; the reply is not used.
        send("DELETE", "/sessions/$id")
    }

    /** Returns the count of other sessions revoked by the change. */
    suspend fun changePassword(current: String, newPassword: String): Int {
        // Both passwords are sent exactly as given.
        val body = JSONObject().put("currentPassword", current).put("newPassword", newPassword).toString()
        val reply = send("POST", "/me/password", body)
        // A missing count reads as 0.
        return reply.optInt("otherSessionsRevoked", 0)
    }

    /**
     * Used by profileDetails, updateProfile and saveSignUpDetails; only "email" is required.
     */
    private fun parseProfile(u: JSONObject): ProfileDetails = ProfileDetails(
        email = u.getString("email"),
        fullName = u.nullableString("fullName"),
        mobile = u.nullableString("mobile"),
        country = u.nullableString("country"),
        // Either `emailVerified` or a non-null `emailVerifiedAt` marks the e-mail as verified.
        emailVerified = u.optBoolean("emailVerified", false) || u.nullableString("emailVerifiedAt") != null,
        status = u.optString("status"),
    )

    /** Fresh profile from /auth/me. */
    suspend fun profileDetails(): ProfileDetails = parseProfile(send("GET", "/auth/me").getJSONObject("user"))

    suspend fun updateProfile(fullName: String, mobile: String, country: String): ProfileDetails {
        // A blank field is sent as an explicit JSON null rather than an empty string.
        val body = JSONObject()
            .put("fullName", fullName.trim().ifEmpty { null } ?: JSONObject.NULL)
            .put("mobile", mobile.trim().ifEmpty { null } ?: JSONObject.NULL)
            .put("country", country.trim().ifEmpty { null } ?: JSONObject.NULL)
        // The reply's user replaces the caller's view of the profile.
        return parseProfile(send("PATCH", "/me/profile", body.toString()).getJSONObject("user"))
    }

    /**
     * Saves the trimmed full name and mobile after sign-up and returns the refreshed profile.
     */
    suspend fun saveSignUpDetails(fullName: String, mobile: String): ProfileDetails = parseProfile(
        send(
            "PATCH",
            "/me/profile",
            JSONObject().put("fullName", fullName.trim()).put("mobile", mobile.trim()).toString(),
        ).getJSONObject("user"),
    )

    /**
     * The address is sent untrimmed and as cased, unlike the sign-in methods.
     */
    suspend fun resendVerification(email: String) {
        send("POST", "/auth/verify-email/resend", JSONObject().put("email", email).toString())
    }

    private fun parseKyc(reply: JSONObject): KycCase {
        // A reply without "case" throws JSONException; editable and missing are read from the
        // outer reply, not the case.
        val c = reply.getJSONObject("case")
        return KycCase(
            reference = c.optString("reference"),
            status = c.optString("status", "DRAFT"),
            legalName = c.nullableString("legalName"),
            // Keeps only the first 10 characters, the calendar date of an ISO instant.
            dateOfBirth = c.nullableString("dateOfBirth")?.take(10),
            nationality = c.nullableString("nationality"),
            residenceCountry = c.nullableString("residenceCountry"),
            addressLine = c.nullableString("addressLine"),
            city = c.nullableString("city"),
            postalCode = c.nullableString("postalCode"),
            idNumber = c.nullableString("idNumber"),
            decisionNote = c.nullableString("decisionNote"),
            submittedAt = c.nullableString("submittedAt"),
            decidedAt = c.nullableString("decidedAt"),
            documents = c.optJSONArray("documents").objects().map {
                // id and type are required; sizeBytes reads as 0 when absent.
                KycDocument(
                    id = it.getString("id"),
                    type = it.getString("type"),
                    status = it.optString("status", "PENDING"),
                    fileName = it.optString("fileName"),
                    contentType = it.optString("contentType"),
                    sizeBytes = it.optLong("sizeBytes"),
                    reviewNote = it.nullableString("reviewNote"),
                    uploadedAt = it.optString("uploadedAt"),
                )
            },
            editable = reply.optBoolean("editable", false),
            missing = reply.optJSONArray("missing").strings(),
        )
    }

    /** Reads the current KYC case. */
    suspend fun kycCase(): KycCase = parseKyc(send("GET", "/kyc"))

    /** Sends the fields as the JSON body of PUT /kyc and returns the updated case. */
    suspend fun updateKyc(fields: Map<String, String>): KycCase =
        parseKyc(send("PUT", "/kyc", JSONObject(fields).toString()))

    /**
     * content carries the file as a base64 string inside the JSON body.
     */
    suspend fun uploadKycDocument(type: String, fileName: String, contentType: String, base64: String) {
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

    suspend fun deleteKycDocument(id: String) {
        // The document id is placed into the path as given.
        send("DELETE", "/kyc/documents/$id")
    }

    suspend fun submitKyc(): KycCase {
        // Posts an empty object and returns the case as it stands after submission.
        return parseKyc(send("POST", "/kyc/submit", "{}"))
    }

    suspend fun traderStatus(tradingAccountId: String): TraderToday {
        // The account id is placed into the query as given.
        val body = send("GET", "/trader/status?tradingAccountId=$tradingAccountId")
        // Accepts the fields wrapped in "status" or at the top level.
        val status = body.optJSONObject("status") ?: body
        // Missing sub-objects become empty objects, so every field reads as null rather than
        // failing.
        val today = status.optJSONObject("today") ?: JSONObject()
        val positions = status.optJSONObject("positions") ?: JSONObject()
        // Positional order: trades used, trades allowed, realised P&L, risk budget, risk used, max
        // open; each integer is null when absent or JSON null.
        return TraderToday(if (today.has("tradesUsed") && !today.isNull("tradesUsed")) today.optInt("tradesUsed") else null, if (today.has("tradesAllowed") && !today.isNull("tradesAllowed")) today.optInt("tradesAllowed") else null, today.nullableString("realisedPnl"), today.nullableString("riskBudget"), today.nullableString("riskUsed"), if (positions.has("maxOpen") && !positions.isNull("maxOpen")) positions.optInt("maxOpen") else null)
    }

    /**
     * Returns null when the case, or its status, is missing or blank.
     */
    suspend fun kycStatus(): String? {
        return send("GET", "/kyc").optJSONObject("case")?.nullableString("status")
    }

    suspend fun transactions(): List<LedgerTransactionRow> {
        // A missing "transactions" array gives an empty list.
        val body = send("GET", "/transactions")
        return body.optJSONArray("transactions").objects().map { transaction ->
            var amount = BigDecimal.ZERO
            // The row amount sums entries across every journal of the transaction, skipping those
            // not on the client side.
            transaction.optJSONArray("journals").objects().forEach { journal ->
                journal.optJSONArray("entries").objects().forEach { entry ->
                    val purpose = entry.optJSONObject("account")?.optString("purpose", "").orEmpty()
                    // Only wallet/client-side entries count towards the row amount.
                    val clientSide = purpose.contains("WALLET", true) ||
                        purpose.contains("CLIENT", true)
                    // An unparsable amount skips the entry before its side is looked at.
                    val value = entry.optString("amount").toBigDecimalOrNull() ?: return@forEach
                    // CREDIT adds and any other side subtracts. For example, a 100.00 wallet
                    // credit, a 25.5 client debit and a 50 credit on another account give 74.50.
                    if (clientSide) {
                        amount = if (entry.optString("side") == "CREDIT") amount.add(value) else amount.subtract(value)
                    }
                }
            }
            // The total is rounded half-up to two places; currencyCode falls back to "currency",
            // then to "".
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

    suspend fun notifications(take: Int = 50): NotificationFeed {
        // take is placed into the query unchanged.
        val body = send("GET", "/notifications?take=$take")
        // The unread count defaults to 0.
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

    suspend fun markNotificationRead(id: String) {
        // Positional true, true are authenticated and idempotent; the empty body makes repeats for
        // one id share a key.
        send("POST", "/notifications/$id/read", "{}", true, true)
    }

    suspend fun markAllNotificationsRead() {
        // Same flags as the single read, so repeats share one key until success.
        send("POST", "/notifications/read-all", "{}", true, true)
    }

    // ── USDT payments ──────

    /** USDT payment config. */
    suspend fun usdtConfig(): UsdtConfig {
        // Unauthenticated: null body, false for the authenticated flag.
        return UsdtPayments.config(send("GET", "/payments/usdt/config", null, false))
    }

    /** Creates a USDT payment intent for a plan on the given network. */
    suspend fun usdtCreateIntent(planCode: String, network: String): UsdtIntent {
        // Not idempotent, so each call may create a separate intent.
        val body = JSONObject().put("planCode", planCode).put("network", network)
        return UsdtPayments.intent(send("POST", "/payments/usdt/intents", body.toString()))
    }

    /** Fetches a USDT payment intent by id. */
    suspend fun usdtIntent(id: String): UsdtIntent {
        // The intent id is placed into the path as given.
        return UsdtPayments.intent(send("GET", "/payments/usdt/intents/$id"))
    }

    /**
     * The result of one refresh attempt.
     *  - [DONE]: token(s) rotated.
     *  - [REJECTED]: the server rejected the refresh token, or there is no refresh token at all.
     *  - [UNAVAILABLE]: the server could not be reached or gave an inconclusive response. The
     *    session is left intact so the user can retry.
     */
    internal enum class Refresh { DONE, REJECTED, UNAVAILABLE }

    /** Submits the transaction hash for a USDT payment intent. */
    suspend fun usdtSubmitHash(id: String, txHash: String): UsdtIntent {
        // The hash is trimmed; the call is not idempotent.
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
        // The first attempt always runs; only a 401 on an authenticated call leads to the refresh
        // branch.
        val first = dispatch(method, path, body, authenticated = authenticated, idempotent = idempotent)

        // 401 on an authenticated route means the ACCESS token is no longer valid. Try to
        // rotate it exactly once.
        if (first.status == 401 && authenticated) {
            // Nothing to recover FROM: no access token and no refresh token to try.
            if (accessToken == null && refreshToken == null && store?.refreshToken() == null) {
                // Checked after the 401, so no refresh call is made when there is nothing to
                // refresh with.
                throw ClientError.Unauthorized("Please sign in to continue.")
            }
            // refreshOnce is serialised by the shared mutex, so concurrent 401s wait and then
            // reuse the recorded rotation.
            when (refreshOnce()) {
                // The retry goes out with authenticated forced true, which holds since this branch
                // is only reached for authenticated calls. A second 401 makes decode throw
                // Unauthorized, and the key is released only if decode returns.
                Refresh.DONE -> return@withContext decode(
                    dispatch(method, path, body, authenticated = true, idempotent = idempotent),
                    authenticated = authenticated
                ).also { if (idempotent) releaseIdempotencyKey(method, path, body) }
                // refreshOnce has already cleared the session when the server rejected the token.
                Refresh.REJECTED -> throw ClientError.Unauthorized()
                // Keep the tokens; the refresh token was not rejected.
                Refresh.UNAVAILABLE -> throw ClientError.Offline(
                    "KAVIX could not confirm your session right now. Please try again."
                )
            }
        }

        // decode throws on any failure, so the key is released only after a successful reply and
        // stays for a retry otherwise.
        decode(first, authenticated = authenticated)
            .also { if (idempotent) releaseIdempotencyKey(method, path, body) }
    }

    /**
     * Follows the recorded rotations from [spent] (at most 8 hops) and returns the pair whose
     * refresh token is the one currently stored, if any.
     */
    private fun rotatedPair(spent: String): Pair<String, String>? {
        // Without a store, or with no stored refresh token, there is nothing to compare against
        // and no pair is returned.
        val current = store?.refreshToken() ?: return null
        var cursor = spent
        // Eight hops matches the most entries the map keeps.
        for (hop in 0 until 8) {
            // A missing link ends the walk with null.
            val next = rotations[cursor] ?: return null
            // For example, A → (a1, B) and B → (a2, C) with C stored: from A the walk reaches (a2,
            // C) on the second hop.
            if (next.second == current) return next
            cursor = next.second
        }
        // Reached only when eight hops never hit the stored token.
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
        // Headers are built before timing starts, so only the transport call is measured.
        val headers = requestHeaders(method, path, body, authenticated, idempotent)
        val startNanos = System.nanoTime()
        // Transport exceptions propagate to send unchanged.
        val response = transport.execute(method, url(path), headers, body)
        if (method == "GET" && response.status in 200..299) {
            // Nanoseconds divided by a million give whole milliseconds, so 45,600,000 ns records
            // 45.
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
        // Every request carries the client id header.
        val headers = mutableMapOf("X-Kavix-Client" to CLIENT_ID)
        // No header is added when no access token is held, even for authenticated calls.
        if (authenticated) accessToken?.let { headers["Authorization"] = "Bearer $it" }
        // The key depends on method, path and body, so an identical retry gets the same value.
        if (idempotent) headers["Idempotency-Key"] = idempotencyKey(method, path, body)
        return headers
    }

    /**
     * The stable id for one logical action. Reused for every repeat of the same request until
     * one succeeds; keyed by the full method + path + body so different actions never collide.
     */
    private fun idempotencyKey(method: String, path: String, body: String?): String {
        // A null body and an empty body give the same signature.
        val signature = "$method $path ${body ?: ""}"
        // A stored key is reused; otherwise a random UUID is created and stored.
        return keys[signature] ?: UUID.randomUUID().toString().also { keys[signature] = it }
    }

    private fun releaseIdempotencyKey(method: String, path: String, body: String?) {
        // Must build the signature exactly as idempotencyKey does, or the entry stays behind.
        keys.remove("$method $path ${body ?: ""}")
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
        // Prefers the in-memory token, then the store's; with neither, it returns REJECTED without
        // any request.
        val current = refreshToken ?: store?.refreshToken() ?: return@withLock Refresh.REJECTED

        // A concurrent refresh may already have rotated this token; reuse the pair it produced.
        rotatedPair(current)?.let { (access, rotated) ->
            accessToken = access; refreshToken = rotated
            // Adopts a pair that another caller already obtained for this spent token, without a
            // second network call.
            return@withLock Refresh.DONE
        }

        val response = try {
            // Called directly on the transport with no headers, not through send, so a 401 here
            // cannot start another refresh.
            transport.execute(
                "POST",
                url("/auth/refresh"),
                emptyMap(),
                JSONObject().put("refreshToken", current).toString()
            )
        } catch (_: ClientError.Offline) {
            // Only an offline failure maps to UNAVAILABLE; any other exception propagates out of
            // the lock.
            return@withLock Refresh.UNAVAILABLE
        }

        // The status alone chooses the outcome.
        when (response.status) {
            in 200..299 -> {
                // A 2xx without a parsable token object is inconclusive, not a rejection.
                val tokens = runCatching { JSONObject(response.body).getJSONObject("tokens") }
                    .getOrNull() ?: return@withLock Refresh.UNAVAILABLE

                // Remember the rotation so a request still holding the spent token can pick up
                // the same rotated pair.
                applyTokens(tokens)
                // Recording after applyTokens lets a caller that still holds the spent token find
                // the new pair through rotatedPair.
                recordRotation(current, tokens.getString("accessToken"), tokens.getString("refreshToken"))
                Refresh.DONE
            }
            // These three statuses mean the token was refused, so the whole session is cleared.
            400, 401, 403 -> { clearSession(); Refresh.REJECTED }
            // Any other status is inconclusive; the session is kept.
            else -> Refresh.UNAVAILABLE
        }
    }

    suspend fun connectBrokers(): List<ConnectBroker> {
        // A missing "brokers" array throws JSONException.
        val v = send("GET", "/brokers/connect/brokers")
        return v.getJSONArray("brokers").objects().map {
            // Passed positionally; serverCount defaults to 0.
            ConnectBroker(it.getString("id"), it.getString("name"), it.getString("code"), it.getString("connectorFamily"), it.optInt("serverCount", 0))
        }
    }

    suspend fun connectServers(brokerId: String): List<ConnectServer> {
        // The broker id is URL-encoded; servers with enabled false are dropped, and a missing flag
        // counts as enabled.
        val v = send("GET", "/brokers/connect/servers?brokerId=${URLEncoder.encode(brokerId, "UTF-8")}")
        return v.getJSONArray("servers").objects()
            .filter { it.optBoolean("enabled", true) }
            .map { ConnectServer(it.getString("id"), it.getString("name"), it.getString("kind")) }
    }

    // ─── Broker connect — searchable directory ────────────────────────────────

    /** The searchable broker directory, fetched in one request. */
    suspend fun connectDirectory(): List<DirectoryBroker> {
        // The whole directory arrives in one reply; aliases and servers may be absent.
        val v = send("GET", "/brokers/connect/directory")
        return v.getJSONArray("brokers").objects().map { b ->
            DirectoryBroker(
                code = b.getString("code"),
                name = b.getString("name"),
                aliases = b.optJSONArray("aliases").strings(),
                servers = b.optJSONArray("servers").objects().map {
                    // kind defaults to "UNKNOWN" and source to "".
                    DirectoryServer(it.getString("name"), it.optString("kind", "UNKNOWN"), it.optString("source", ""))
                },
            )
        }
    }

    /** Adopt a found broker+server from the directory into the catalog. */
    suspend fun connectAdopt(
        brokerCode: String, brokerName: String, serverName: String, serverKind: String,
    ): Pair<ConnectBroker, ConnectServer> {
        // Any server kind other than DEMO or REAL is sent as "UNKNOWN"; the server name is
        // trimmed.
        val req = JSONObject()
            .put("brokerCode", brokerCode)
            .put("brokerName", brokerName)
            .put("serverName", serverName.trim())
            .put("serverKind", if (serverKind == "DEMO" || serverKind == "REAL") serverKind else "UNKNOWN")
            .toString()
        // Not idempotent, so each call is a separate adoption request.
        val v = send("POST", "/brokers/connect/directory/adopt", req)
        val b = v.getJSONObject("broker")
        val s = v.getJSONObject("server")
        // A blank or missing connector family is replaced by the fixed default, and the server
        // count is set to 1.
        return ConnectBroker(b.getString("id"), b.getString("name"), b.getString("code"),
            b.optString("connectorFamily", "INDIVIDUAL_MT5_BRIDGE").ifBlank { "INDIVIDUAL_MT5_BRIDGE" }, 1) to
            ConnectServer(s.getString("id"), s.getString("name"), s.optString("kind", "UNKNOWN"))
    }

    // ─── MT5 bridge-agent helpers ─────────────────────────────────────────────

    /** Lists the bridge agents; any failure yields an empty list. */
    suspend fun bridgeAgents(): List<BridgeAgentRow> =
        runCatching {
            // Every failure, parsing included, yields an empty list.
            val v = send("GET", "/brokers/agents")
            v.getJSONArray("agents").objects().map {
                BridgeAgentRow(it.getString("id"), it.getString("name"), it.getString("status"))
            }
        }.getOrDefault(emptyList())

    /** Registers an MT5 terminal bridge agent and returns its id. */
    suspend fun registerBridgeAgent(name: String): String {
        // connectorKind is fixed; only the name varies.
        val req = JSONObject().put("name", name).put("connectorKind", "MT5_TERMINAL_BRIDGE").toString()
        val resp = send("POST", "/brokers/agents", req)
        // Returns just the agent id from the reply.
        return resp.getJSONObject("agent").getString("id")
    }

    /**
     * Starts the easy connection with the broker and returns the created connection along with its secret.
     */
    suspend fun connectStart(
        brokerServerId: String,
        login: String,
        bridgeAgentId: String?,
    ): ConnectStart {
        // The bridge agent id is only added when given.
        val body = JSONObject()
            .put("brokerServerId", brokerServerId)
            .put("login", login)
        if (bridgeAgentId != null) body.put("bridgeAgentId", bridgeAgentId)
        // connection.id, connectorFamily and secret are all required and throw JSONException when
        // missing.
        val j = send("POST", "/brokers/connect/start", body.toString())
        val conn = j.getJSONObject("connection")
        val connectionId = conn.getString("id")
        val family = conn.getString("connectorFamily")
        // The secret comes from the top level of the reply, not from the connection object.
        val secret = j.getString("secret")
        val result = ConnectStart(connectionId, family, secret, bridgeAgentId)

        // Best-effort pairing: if it fails, it is ignored and the connection is returned anyway.
        // Only BROKER_MANAGER_API gets BROKER_AUTHORIZED; every other family, including unknown
        // ones, pairs with NONE.
        val backend = if (family == "BROKER_MANAGER_API") "BROKER_AUTHORIZED" else "NONE"
        // The pairing reply and any failure are discarded.
        runCatching {
            send("POST", "/brokers/connect/${result.connectionId}/pair",
                JSONObject().put("backend", backend).toString())
        }
        // Returned even when pairing failed.
        return result
    }

    /** Verifies and binds after connecting; returns whether it is ready + the connection summary. */
    suspend fun connectVerify(connectionId: String): ConnectVerify {
        // "connection" is required; verified defaults to false.
        val j = send("POST", "/brokers/connect/$connectionId/verify", JSONObject().toString())
        return ConnectVerify(
            verified = j.optBoolean("verified", false),
            reason = j.nullableString("reason"),
            connection = parseBrokerConnection(j.getJSONObject("connection")),
        )
    }

    /** How many symbols the backend found at the broker (informational; 0 if it fails). */
    suspend fun connectSymbolCount(connectionId: String): Int = runCatching {
        // Returns the array length; any failure gives 0.
        send("GET", "/brokers/connections/$connectionId/symbols")
            .getJSONArray("symbols").length()
    }.getOrDefault(0)

    /** Reads the authorization state of a connection. */
    suspend fun connectAuthorization(connectionId: String): TradingAuthorizationView {
        // Both calls parse the reply's "authorization" object the same way.
        val j = send("GET", "/brokers/connect/$connectionId/authorization")
        return parseAuthorization(j.getJSONObject("authorization"))
    }

    /** Activates the connection and returns its authorization state. */
    suspend fun connectActivate(connectionId: String): TradingAuthorizationView {
        // Posts an empty object; the reply reflects the state after activation.
        val j = send("POST", "/brokers/connect/$connectionId/activate", JSONObject().toString())
        return parseAuthorization(j.getJSONObject("authorization"))
    }

    /** Whether MetaAPI is available on the backend; false if the query fails. */
    suspend fun metaApiAvailable(): Boolean =
        metaApiAvailability().getOrDefault(false)

    /** Version of the /brokers/metaapi/available endpoint that keeps the real error. */
    suspend fun metaApiAvailability(): Result<Boolean> = runCatching {
        // getBoolean throws when the key is absent, and the Result carries that failure.
        send("GET", "/brokers/metaapi/available").getBoolean("available")
    }

    /**
     * Searches MetaAPI for broker servers; needs at least 2 characters.
     */
    suspend fun metaApiServers(text: String): List<String> {
        // The trimmed text is used for both the length check and the query.
        val normalized = text.trim()
        // Fewer than two characters after trimming returns an empty list without a request.
        if (normalized.length < 2) return emptyList()
        return MetaApiServerSearch.parse(
            send("GET", "/brokers/metaapi/servers?query=${query(normalized)}"),
        )
    }

    // ── Brokers ──────────────────────────────────────────────────────────────

    /** Lists the MetaAPI connections, parsed by [MetaApiParsing.connections]. */
    suspend fun metaApiConnections(): List<MetaApiConnectionRow> =
        MetaApiParsing.connections(
            send("GET", "/brokers/metaapi/connections"),
        )

    /** Lists the MetaAPI connections, parsed by [MetaApiParsing.connectionsStrict]. */
    suspend fun metaApiConnectionsStrict(): List<MetaApiConnectionRow> =
        MetaApiParsing.connectionsStrict(
            send("GET", "/brokers/metaapi/connections"),
        )

    /** The broker-connect consent terms. */
    suspend fun consentTerms(): ConsentTerms =
        MetaApiParsing.consentTerms(
            send("GET", "/brokers/connect/consent-terms"),
        )

    /**
     * Turn on backend autopilot for a MetaAPI connection.
     *
     * Sends [consentVersion] as the accepted consent version and returns
     * the server's `notice`, if any.
     */
    @Throws(JSONException::class)
    suspend fun metaApiEnableAutopilot(connectionId: String, consentVersion: String): String? {
        // Acceptance is always true; only the version varies.
        val body = JSONObject()
            .put(
                "consent",
                JSONObject()
                    .put("version", consentVersion)
                    .put("accepted", true),
            )
        // Idempotent, so a repeat for the same connection and version reuses the key; a blank or
        // absent notice gives null.
        return send("POST", "/brokers/metaapi/$connectionId/autopilot", body.toString(), idempotent = true)
            .nullableString("notice")
    }

    // ── Risk profile + Risk & Reward ─────────────────────────────────────────

    /**
     * The active risk profile for one trading account, or null when the
     * response carries none.
     */
    suspend fun riskProfile(tradingAccountId: String): JSONObject? =
        send("GET", "/risk/profile?tradingAccountId=${tradingAccountId.query()}")
            .optJSONObject("profile")

    /**
     * The active profile and the server preview, taken from one read.
     * The preview is null when [RiskChoices.serverPreview] fails on the body.
     */
    suspend fun riskProfileRead(tradingAccountId: String): RiskProfileRead {
        // Encoded once and reused; profile and preview come from the same reply.
        val q = tradingAccountId.query()
        val body = send("GET", "/risk/profile?tradingAccountId=$q")
        return RiskProfileRead(
            body.optJSONObject("profile"),
            runCatching { RiskChoices.serverPreview(body) }.getOrNull(),
        )
    }

    /** Saves the custom dials for a trading account, with its package and a reason. */
    @Throws(JSONException::class)
    suspend fun saveRiskOverrides(
        tradingAccountId: String,
        packageCode: String,
        overrides: Map<String, Double>,
        reason: String,
    ) {
        // The overrides map becomes a nested JSON object of numbers.
        val body = JSONObject()
            .put("tradingAccountId", tradingAccountId)
            .put("package", packageCode)
            .put("overrides", JSONObject(overrides))
            .put("reason", reason)
        // Same idempotent PUT route as selectTradingStyle, but with overrides in the body.
        send("PUT", "/risk/profile", body.toString(), idempotent = true)
    }

    /** The Risk & Reward preview for the chosen dials; any dial may be null. */
    @Throws(UnsupportedEncodingException::class)
    suspend fun riskRewardPreview(
        tradingAccountId: String,
        riskPct: Double? = null,
        weeklyLossPct: Double? = null,
        goalPct: Double? = null,
    ): RiskRewardPreview? = send(
        "GET",
        "/autopilot/risk-reward/preview?" +
            RiskRewards.previewQuery(tradingAccountId, riskPct, weeklyLossPct, goalPct),
    ).let { RiskRewards.parsePreview(it) }

    /** Saves the Risk & Reward selection for a trading account. */
    suspend fun saveRiskReward(
        tradingAccountId: String,
        selection: RiskRewardSelection,
    ) {
        // Idempotent, so the same selection for the same account reuses one key.
        send(
            "PUT", "/autopilot/risk-reward",
            RiskRewards.saveBody(tradingAccountId, selection).toString(),
            idempotent = true,
        )
    }

    /**
     * Connect a trading account. Returns the connection id, its initial
     * status and the demo expiry, if any; runtime account figures are
     * fetched separately through [metaApiStatus].
     */
    suspend fun metaApiConnect(
        serverName: String,
        login: String,
        password: String,
        accountType: String,
    ): MetaApiConnectResult =
        metaApiConnect(MetaApiConnectRequest(serverName, login, password, accountType))

    /**
     * The request object builds its own body.
     */
    suspend fun metaApiConnect(request: MetaApiConnectRequest): MetaApiConnectResult =
        try {
            // id and status are required; demoExpiresAt is optional.
            val j = send("POST", "/brokers/metaapi/connect", request.body().toString())
            val c = j.getJSONObject("connection")
            // The parse sits inside the try as well, so JSON errors also go through rethrow.
            MetaApiConnectResult(
                id = c.getString("id"),
                status = c.getString("status"),
                demoExpiresAt = c.nullableString("demoExpiresAt"),
            )
        } catch (t: Throwable) { throw rethrow(t) }

    /** The status of one MetaAPI connection. */
    @Throws(JSONException::class)
    suspend fun metaApiStatus(id: String): MetaApiStatus {
        // "connection" is required; its figures may be absent.
        val c = send("GET", "/brokers/metaapi/$id/status")
            .getJSONObject("connection")
        // The figures object is optional in the response.
        val figures = c.optJSONObject("figures")?.let {
            // leverage is null when absent or JSON null, since isNull covers both.
            MetaApiFigures(
                balance = it.nullableString("balance"),
                equity = it.nullableString("equity"),
                currency = it.nullableString("currency"),
                leverage = if (it.isNull("leverage")) null else it.optInt("leverage"),
            )
        }
        // isDemo defaults to false; the trading account id is optional.
        return MetaApiStatus(
            id = c.getString("id"),
            status = c.getString("status"),
            isDemo = c.optBoolean("isDemo", false),
            demoExpiresAt = c.nullableString("demoExpiresAt"),
            figures = figures,
            lastError = c.nullableString("lastError"),
            tradingAccountId = c.nullableString("tradingAccountId"),
        )
    }

    /**
     * Disconnect is sent with idempotent = true and bind is not. If "notice" is absent or blank,
     * optString gives "" and this fixed message is returned instead.
     */
    suspend fun metaApiDisconnect(connectionId: String, reason: String): String =
        send(
            "POST",
            "/brokers/metaapi/$connectionId/disconnect",
            JSONObject().put("reason", reason).toString(),
            idempotent = true,
        ).optString("notice").ifBlank { "Account disconnected. Open positions stay at your broker." }

    /**
     * Not idempotent; the reply has the same shape as metaApiStatus's and is parsed the same way.
     */
    suspend fun metaApiBind(connectionId: String, tradingAccountId: String): MetaApiStatus {
        val row =
            send(
                "POST",
                "/brokers/metaapi/$connectionId/bind",
                JSONObject().put("tradingAccountId", tradingAccountId).toString(),
            ).getJSONObject("connection")
        // The figures block may be absent, which gives null.
        val figures =
            row.optJSONObject("figures")?.let {
                MetaApiFigures(
                    balance = it.nullableString("balance"),
                    equity = it.nullableString("equity"),
                    currency = it.nullableString("currency"),
                    leverage = if (it.isNull("leverage")) null else it.optInt("leverage"),
                )
            }
        return MetaApiStatus(
            id = row.getString("id"),
            status = row.getString("status"),
            isDemo = row.optBoolean("isDemo", false),
            demoExpiresAt = row.nullableString("demoExpiresAt"),
            figures = figures,
            lastError = row.nullableString("lastError"),
            tradingAccountId = row.nullableString("tradingAccountId"),
        )
    }

    private fun parseAuthorization(row: JSONObject): TradingAuthorizationView {
        // "execution" and its "reason" are required; "safety" is optional and gives an empty
        // checks list.
        val execution = row.getJSONObject("execution")
        val safety = row.optJSONObject("safety")
        // Each check needs code, passed and detail; terminal defaults to false.
        return TradingAuthorizationView(
            status = row.getString("status"),
            blockedReason = row.nullableString("blockedReason"),
            checks = safety?.optJSONArray("checks").objects().map { check ->
                SafetyCheckRow(
                    code = check.getString("code"),
                    passed = check.getBoolean("passed"),
                    detail = check.getString("detail"),
                    terminal = check.optBoolean("terminal", false),
                )
            },
            executionEnabled = execution.optBoolean("enabled", false),
            executionReason = execution.getString("reason"),
        )
    }

    suspend fun brokerAiUniverse(connectionId: String): BrokerAiUniverse {
        // A reply without "universe" throws JSONException.
        val row = send("GET", "/brokers/ai/universe?connectionId=$connectionId").getJSONObject("universe")
        return parseBrokerAiUniverse(row)
    }

    suspend fun brokerMarketQuote(connectionId: String, symbol: String): BrokerQuoteContract {
        // Both the connection id and the symbol are URL-encoded.
        val row = send(
            "GET",
            "/brokers/ai/quote?connectionId=${connectionId.query()}&symbol=${symbol.query()}",
        )
        return parseBrokerQuote(row)
    }

    suspend fun brokerMarketCandles(
        connectionId: String,
        symbol: String,
        timeframe: String,
        limit: Int = 120,
    ): BrokerCandleContract {
        require(timeframe in BROKER_MARKET_TIMEFRAMES) { "Unsupported broker candle timeframe" }
        // require throws IllegalArgumentException before any request when limit is outside 1 to
        // 120.
        require(limit in 1..120) { "Broker candle limit must be between 1 and 120" }
        // Every query value is encoded; limit is an Int.
        val row = send(
            "GET",
            "/brokers/ai/candles?connectionId=${connectionId.query()}&symbol=${symbol.query()}" +
                "&timeframe=${timeframe.query()}&limit=$limit",
        )
        return parseBrokerCandles(row)
    }

    /**
     * valueOf throws IllegalArgumentException for a classification the enum does not know, which
     * fails the whole quote or candle read.
     */
    private fun parseBrokerFreshness(row: JSONObject): BrokerFreshness =
        BrokerFreshness(
            classification = BrokerDataFreshness.valueOf(row.getString("classification")),
            thresholdSeconds = row.getInt("thresholdSeconds"),
            ageSeconds = if (row.isNull("ageSeconds")) null else row.getInt("ageSeconds"),
            basedOn = row.getString("basedOn"),
        )

    /**
     * Skew is null when absent or JSON null; the venue-label flag defaults to false.
     */
    private fun parseBrokerClock(row: JSONObject): BrokerClockEvidence =
        BrokerClockEvidence(
            venueTickTime = row.nullableString("venueTickTime"),
            bridgeCapturedAtUtc = row.nullableString("bridgeCapturedAtUtc"),
            venueClockSkewSeconds = if (row.isNull("venueClockSkewSeconds")) {
                null
            } else {
                row.getInt("venueClockSkewSeconds")
            },
            candleTimestampsAreVenueLabels = row.optBoolean("candleTimestampsAreVenueLabels", false),
        )

    /**
     * The quote object is optional, and its absence gives null; when present, bid, ask, spread and
     * digits are required.
     */
    private fun parseBrokerQuote(row: JSONObject): BrokerQuoteContract =
        BrokerQuoteContract(
            mode = row.getString("mode"),
            connectionId = row.getString("connectionId"),
            brokerSymbol = row.getString("brokerSymbol"),
            canonicalSymbol = row.nullableString("canonicalSymbol"),
            source = row.getString("source"),
            sourceDetail = row.getString("sourceDetail"),
            freshness = parseBrokerFreshness(row.getJSONObject("freshness")),
            clockEvidence = parseBrokerClock(row.getJSONObject("clockEvidence")),
            quote = row.optJSONObject("quote")?.let { quote ->
                BrokerQuoteValue(
                    bid = quote.getString("bid"),
                    ask = quote.getString("ask"),
                    spread = quote.getString("spread"),
                    spreadPoints = quote.nullableString("spreadPoints"),
                    last = quote.nullableString("last"),
                    digits = quote.getInt("digits"),
                )
            },
        )

    /**
     * Every candle needs its prices and capture time; tickVolume and spreadPoints may be null.
     */
    private fun parseBrokerCandles(row: JSONObject): BrokerCandleContract =
        BrokerCandleContract(
            mode = row.getString("mode"),
            connectionId = row.getString("connectionId"),
            brokerSymbol = row.getString("brokerSymbol"),
            canonicalSymbol = row.nullableString("canonicalSymbol"),
            timeframe = row.getString("timeframe"),
            source = row.getString("source"),
            sourceDetail = row.getString("sourceDetail"),
            freshness = parseBrokerFreshness(row.getJSONObject("freshness")),
            clockEvidence = parseBrokerClock(row.getJSONObject("clockEvidence")),
            candles = row.getJSONArray("candles").objects().map { candle ->
                BrokerCandle(
                    timestamp = candle.getString("timestamp"),
                    open = candle.getString("open"),
                    high = candle.getString("high"),
                    low = candle.getString("low"),
                    close = candle.getString("close"),
                    tickVolume = candle.nullableString("tickVolume"),
                    spreadPoints = if (candle.isNull("spreadPoints")) null else candle.getInt("spreadPoints"),
                    bridgeCapturedAtUtc = candle.getString("bridgeCapturedAtUtc"),
                )
            },
        )

    suspend fun brokerAiRisk(connectionId: String): BrokerAiRisk {
        // A reply without "risk" throws JSONException.
        val row = send("GET", "/brokers/ai/risk?connectionId=$connectionId").getJSONObject("risk")
        return parseBrokerAiRisk(row)
    }

    suspend fun brokerPositionPreview(connectionId: String): List<BrokerPositionPreview> {
        // Try the connection's positions endpoint first; on failure fall back to the
        // preview-connection position list. An auth failure is rethrown instead.
        val canonical = runCatching {
            // The first read uses the connection positions route.
            val body = send("GET", "/brokers/connections/$connectionId/positions")
            body.getJSONArray("positions").objects().map { parseBrokerPosition(it) }
        }
        // A successful first read returns directly.
        if (canonical.isSuccess) return canonical.getOrThrow()
        // An unauthorised session is rethrown and is never replaced by preview data.
        if (canonical.exceptionOrNull() is ClientError.Unauthorized) {
            throw canonical.exceptionOrNull() as Throwable
        }

        // Any other failure falls back to the preview route, whose own failures propagate.
        val body = send("GET", "/brokers/connect/$connectionId/preview")
        return body.getJSONObject("preview").getJSONArray("positions").objects().map { parseBrokerPosition(it) }
    }

    suspend fun metaApiPositions(connectionId: String): List<BrokerPositionPreview> {
        // No fallback here; failures propagate.
        val body = send("GET", "/brokers/metaapi/$connectionId/positions")
        return body.getJSONArray("positions").objects().map { parseBrokerPosition(it) }
    }

    /** Runs one broker-scoped AI scan for the given connection and timeframe. */
    suspend fun brokerAiScan(connectionId: String, timeframe: String): BrokerAiScan {
        // Not idempotent; each call asks for a separate scan.
        val body = JSONObject().put("connectionId", connectionId).put("timeframe", timeframe).toString()
        // Every field of the reply is required, including the nested universe, risk and arrays.
        val row = send("POST", "/brokers/ai/scan", body)
        return BrokerAiScan(
            mode = row.getString("mode"),
            connectionId = row.getString("connectionId"),
            timeframe = row.getString("timeframe"),
            startedAt = row.getString("startedAt"),
            completedAt = row.getString("completedAt"),
            verdict = row.getString("verdict"),
            dataSource = row.getString("dataSource"),
            universe = parseBrokerAiUniverse(row.getJSONObject("universe")),
            risk = parseBrokerAiRisk(row.getJSONObject("risk")),
            plans = row.getJSONArray("plans").objects().map { parseBrokerAiPlan(it) },
            noTrade = row.getJSONArray("noTrade").objects().map { parseBrokerAiRejection(it) },
            failed = row.getJSONArray("failed").objects().map { parseBrokerAiRejection(it) },
            concludedNoOpportunity = row.getBoolean("concludedNoOpportunity"),
        )
    }

    /** The recent broker-scoped AI activity for the given connection. */
    suspend fun brokerAiActivity(connectionId: String): List<BrokerAiActivityItem> {
        // The connection id is placed into the query as given.
        val body = send("GET", "/brokers/ai/activity?connectionId=$connectionId")
        return body.getJSONArray("items").objects().map { item ->
            BrokerAiActivityItem(
                id = item.getString("id"),
                occurredAt = item.getString("occurredAt"),
                stage = item.getString("stage"),
                status = item.getString("status"),
                summary = item.getString("summary"),
                symbol = item.nullableString("symbol"),
                dataSource = item.getString("dataSource"),
                modelVersion = item.nullableString("modelVersion"),
            )
        }
    }

    /** The broker AI strategy profiles, paired with the response's source. */
    suspend fun brokerAiStrategies(): Pair<String, List<BrokerAiStrategy>> {
        val body = send("GET", "/brokers/ai/strategies")
        // Each key of "profiles" holds one strategy object.
        val profiles = body.getJSONObject("profiles")
        // Order follows the JSONObject's key iteration.
        val out = profiles.keys().asSequence().map { code ->
            val p = profiles.getJSONObject(code)
            BrokerAiStrategy(
                code = p.getString("code"),
                version = p.getString("version"),
                riskClass = p.getString("riskClass"),
                defaultMaxRiskPct = p.getString("defaultMaxRiskPct"),
                configurableMaxRiskPct = p.getString("configurableMaxRiskPct"),
                frequency = p.getString("frequency"),
                requiresStrongConfirmation = p.getBoolean("requiresStrongConfirmation"),
                disclosure = p.getString("disclosure"),
            )
        }.toList()
        // The source string is paired with the list.
        return body.getString("source") to out
    }

    /**
     * GET /brokers/connections/:id/positions (read-only). When the request fails for any
     * reason other than an unauthorised session, falls back to [brokerPositionPreview].
     */
    suspend fun liveTrades(connectionId: String): LiveTrades {
        // Only the request is guarded; parsing happens below.
        val result =
            runCatching {
                // A body that is not a JSON object fails to parse here and is treated like any
                // other request failure.
                send(method = "GET", path = "/brokers/connections/$connectionId/positions")
            }
        // On success, parsing errors propagate to the caller.
        if (result.isSuccess) {
            val response = result.getOrThrow()
            // Only the send sits inside runCatching, so a response without
            // `positions`, or with malformed rows, throws JSONException to the caller instead of
            // falling back.
            val positions = response.getJSONArray("positions").objects().map { parseBrokerPosition(it) }
            // `orders` is optional on the endpoint, so it is read with optJSONArray.
            val orders =
                response.optJSONArray("orders").objects().map { parsePendingOrder(it) }
            // Pending orders appear only on this path; the fallback carries positions alone.
            return LiveTrades(positions = positions, orders = orders)
        }
        // The failure decides between rethrowing and falling back.
        val cause = result.exceptionOrNull()
        // An unauthorised session surfaces unchanged; other request failures degrade
        // to the preview positions.
        if (cause is ClientError.Unauthorized) throw cause
        // brokerPositionPreview tries the same positions route again before the preview route.
        return LiveTrades(positions = brokerPositionPreview(connectionId))
    }

    /**
     * GET /brokers/metaapi/:id/positions — the MetaAPI counterpart of [liveTrades], using the
     * same row shape. Unlike [liveTrades] there is no fallback: failures propagate. The
     * broker's `sync` bookkeeping is attached when the response carries it.
     */
    suspend fun metaApiLiveTrades(connectionId: String): LiveTrades {
        // A non-object body fails to parse and propagates, as any other failure does here.
        val response = send(method = "GET", path = "/brokers/metaapi/$connectionId/positions")
        // A missing "positions" array throws JSONException.
        val positions = response.getJSONArray("positions").objects().map { parseBrokerPosition(it) }
        // `sync` may be absent; it is read with optJSONObject.
        val sync = Mt5SyncRules.parse(response.optJSONObject("sync"))
        // sync is whatever Mt5SyncRules.parse makes of the object or of its absence.
        return LiveTrades(positions = positions, sync = sync)
    }

    // One row shape for the connection and MetaAPI position lists: every value reaches
    // the UI as a string.
    private fun parseBrokerPosition(row: JSONObject): BrokerPositionPreview =
        BrokerPositionPreview(
            ticket = row.get("ticket").toString(),
            symbol = row.getString("symbol"),
            side = row.getString("side"),
            volume = row.get("volume").toString(),
            openPrice = row.get("openPrice").toString(),
            profit = row.nullableString("profit"),
            currentPrice = row.nullableString("currentPrice"),
            stopLoss = row.nullableString("stopLoss"),
            takeProfit = row.nullableString("takeProfit"),
            swap = row.nullableString("swap"),
            magic = row.nullableString("magic"),
            comment = row.nullableString("comment"),
            openedAt = row.nullableString("openedAt"),
        )

    // The order type defaults to "ORDER"; the price is read from `priceOpen`, else `price`.
    private fun parsePendingOrder(row: JSONObject): PendingOrderPreview =
        PendingOrderPreview(
            row.get("ticket").toString(),
            row.getString("symbol"),
            row.optString("orderType", "ORDER"),
            row.get("volume").toString(),
            (row.opt("priceOpen") ?: row.opt("price")).toString(),
            row.nullableString("stopLoss"),
            row.nullableString("takeProfit"),
            row.nullableString("placedAt"),
        )

    /** Tries each of TRACK_RECORD_PATHS in order; the first response that parses to a
     *  track record wins. Null when no path yields one. */
    suspend fun trackRecord(): TrackRecord? {
        // Paths are tried in list order.
        for (path in TRACK_RECORD_PATHS) {
            val record =
                runCatching { TrackRecords.parse(send(method = "GET", path = path)) }.getOrNull()
            if (record != null) return record
        }
        // Reached only when every path failed or gave null.
        return null
    }

    // Eligible entries always carry a canonical symbol and quote freshness; excluded
    // entries may lack a canonical symbol and carry no quote data.
    private fun parseBrokerAiUniverse(row: JSONObject): BrokerAiUniverse {
        // "counts" and "provenance" are required.
        val counts = row.getJSONObject("counts")
        val provenance = row.getJSONObject("provenance")
        // A missing eligible or excluded array throws JSONException.
        return BrokerAiUniverse(
            connectionId = row.getString("connectionId"),
            eligible =
                row.getJSONArray("eligible").objects().map { entry ->
                    BrokerAiUniverseEntry(
                        brokerSymbol = entry.getString("brokerSymbol"),
                        canonicalSymbol = entry.getString("canonicalSymbol"),
                        assetClass = entry.getString("assetClass"),
                        quoteAgeSeconds = entry.getInt("quoteAgeSeconds"),
                        venueClockSkewSeconds = entry.getInt("venueClockSkewSeconds"),
                    )
                },
            excluded =
                row.getJSONArray("excluded").objects().map { entry ->
                    BrokerAiExclusion(
                        brokerSymbol = entry.getString("brokerSymbol"),
                        canonicalSymbol = entry.nullableString("canonicalSymbol"),
                        reason = entry.getString("reason"),
                    )
                },
            counts =
                BrokerAiUniverseCounts(
                    brokerListed = counts.getInt("brokerListed"),
                    mapped = counts.getInt("mapped"),
                    freshQuotes = counts.getInt("freshQuotes"),
                    eligible = counts.getInt("eligible"),
                ),
            brokerSymbolsFrom = provenance.getString("brokerSymbolsFrom"),
            quotesFrom = provenance.getString("quotesFrom"),
        )
    }

    /**
     * Every field is required, including both boolean flags.
     */
    private fun parseBrokerAiRisk(row: JSONObject): BrokerAiRisk =
        BrokerAiRisk(
            connectionId = row.getString("connectionId"),
            evaluatedAt = row.getString("evaluatedAt"),
            checks =
                row.getJSONArray("checks").objects().map { c ->
                    BrokerAiRiskCheck(
                        code = c.getString("code"),
                        status = c.getString("status"),
                        detail = c.getString("detail"),
                    )
                },
            cleanForPaper = row.getBoolean("cleanForPaper"),
            cleanForAnalysis = row.getBoolean("cleanForAnalysis"),
        )

    /**
     * Both symbol and reason are required.
     */
    private fun parseBrokerAiRejection(row: JSONObject): BrokerAiRejection =
        BrokerAiRejection(
            symbol = row.getString("symbol"),
            reason = row.getString("reason"),
        )

    private fun parseBrokerAiPlan(row: JSONObject): BrokerAiPlanEvidence {
        // The plan and its entry zone are required; the zone bounds may be null.
        val plan = row.getJSONObject("plan")
        val entry = plan.getJSONObject("entryZone")
        // Passed positionally, so the order must match the constructor; confidence becomes a
        // string whether sent as a number or text.
        return BrokerAiPlanEvidence(
            row.getString("brokerSymbol"),
            row.getString("quoteSource"),
            row.getString("quoteTickTimeAt"),
            row.getString("quoteCapturedAt"),
            row.getInt("quoteAgeSeconds"),
            plan.getString("symbol"),
            plan.getString("timeframe"),
            plan.getString("decision"),
            plan.get("confidence").toString(),
            nullableString(entry, "low"),
            nullableString(entry, "high"),
            nullableString(plan, "stopLoss"),
            nullableString(plan, "takeProfit1"),
            nullableString(plan, "takeProfit2"),
            nullableString(plan, "riskReward"),
            plan.getString("marketRegime"),
            plan.getString("explanation"),
            plan.getString("invalidationCondition"),
            plan.getString("provider"),
            plan.getString("modelVersion"),
            plan.getString("dataTimestamp"),
            strings(plan.getJSONArray("reasonsToTrade")),
            strings(plan.getJSONArray("reasonsNotToTrade")),
        )
    }

    /** Broker connections, or an empty list when the request or parsing fails. */
    suspend fun brokerConnections(): List<BrokerConnection> = runCatching {
        // Any failure, parsing included, gives an empty list.
        objects(send("GET", "/brokers/connections").getJSONArray("connections")).map(::parseBrokerConnection)
    }.getOrDefault(emptyList())

    /** Like [brokerConnections], but lets failures propagate. */
    suspend fun brokerConnectionsStrict(): List<BrokerConnection> =
        objects(send("GET", "/brokers/connections").getJSONArray("connections")).map(::parseBrokerConnection)

    private fun parseBrokerConnection(row: JSONObject): BrokerConnection {
        // "account" and "banners" are required; "figures" and "health" are optional.
        val account = row.getJSONObject("account")
        val banners = row.getJSONObject("banners")
        val figures = row.optJSONObject("figures")
        // Passed positionally; the broker, server, agent and terminal objects must each be
        // present.
        return BrokerConnection(
            row.getString("id"),
            row.getJSONObject("broker").getString("name"),
            row.getJSONObject("server").getString("name"),
            account.getString("loginMasked"),
            account.getString("kind"),
            account.getString("marginMode"),
            nullableString(account, "currency"),
            if (account.isNull("leverage")) null else account.optInt("leverage"),
            credentialAccessMode(row),
            nullableString(row, "accessMode") ?: "UNKNOWN",
            if (row.has("terminalAutoTradingEnabled") && !row.isNull("terminalAutoTradingEnabled")) {
                // Null when the flag is absent or JSON null.
                row.optBoolean("terminalAutoTradingEnabled")
            } else {
                null
            },
            // Only capabilities the app knows are kept.
            nullableString(row, "kavixExecutionCapability")?.takeIf { it in KAVIX_EXECUTION_CAPABILITIES },
            row.getString("status"),
            row.getString("mode"),
            row.optBoolean("killSwitch", false),
            row.optBoolean("terminalConnected", false),
            row.optBoolean("tradeAllowed", false),
            row.optBoolean("tradeExpert", false),
            row.getJSONObject("agent").getString("name"),
            row.getJSONObject("terminal").getString("instanceKey"),
            figures?.let {
                // Each figure is a nullable string; the counts default to 0.
                BrokerFigures(
                    nullableString(it, "balance"),
                    nullableString(it, "equity"),
                    nullableString(it, "usedMargin"),
                    nullableString(it, "freeMargin"),
                    nullableString(it, "marginLevel"),
                    nullableString(it, "floatingPnl"),
                    it.optInt("openPositions", 0),
                    it.optInt("pendingOrders", 0),
                )
            },
            nullableString(row, "lastSnapshotAt"),
            if (row.isNull("ageSeconds")) null else row.optInt("ageSeconds"),
            row.optBoolean("stale", true),
            banners.getString("readOnly"),
            nullableString(banners, "accessWarning"),
            nullableString(banners, "freshnessWarning"),
            row.optJSONObject("health")?.let { health ->
                val access = health.optJSONObject("access")
                // figuresOutOfDate defaults to true and credentialCanTrade to true when the access
                // block is absent.
                BrokerHealth(
                    health.optString("state"),
                    health.optString("headline"),
                    health.optString("detail"),
                    nullableString(health, "action"),
                    health.optBoolean("live", false),
                    health.optBoolean("figuresOutOfDate", true),
                    if (health.isNull("ageSeconds")) null else health.optInt("ageSeconds"),
                    access?.optBoolean("credentialCanTrade", true) ?: true,
                    access?.optString("note") ?: "",
                )
            },
        )
    }

    /** Prefers the server's credentialAccessMode, then a known accessMode, else UNKNOWN. */
    private fun credentialAccessMode(row: JSONObject): String {
        // The credentialAccessMode field is checked first.
        val authoritative = nullableString(row, "credentialAccessMode")
        // A null value fails the membership check, so the non-null assertion only runs on a known
        // mode.
        if (authoritative in CREDENTIAL_ACCESS_MODES) return authoritative!!
        // For example, credentialAccessMode "OTHER" with accessMode "TRADE_ENABLED" gives
        // TRADE_ENABLED; if neither is known, the result is UNKNOWN.
        return nullableString(row, "accessMode")?.takeIf { it in CREDENTIAL_ACCESS_MODES } ?: "UNKNOWN"
    }

    /** Turns a response into JSON; 204 or a blank body yields an empty object, failures become [ClientError]. */
    private fun decode(response: HttpResponse, authenticated: Boolean = true): JSONObject {
        // A 204, or a blank body on a 2xx status, returns an empty object.
        if (response.status == 204 || (response.body.isBlank() && response.status in 200..299)) return JSONObject()
        // Only authenticated calls map 401 to Unauthorized; unauthenticated ones fall through to
        // Backend with status 401.
        if (response.status == 401 && authenticated) throw ClientError.Unauthorized()
        // The error object is looked for under "error"; a non-JSON body gives null here.
        if (response.status !in 200..299) {
            // For a 503 with an HTML body, parsing fails and the message becomes "Request failed
            // (503)".
            val error = runCatching { JSONObject(response.body).optJSONObject("error") }.getOrNull()
            val message = error?.optString("message")
            // A blank code becomes null.
            val code = error?.optString("code")?.takeIf { it.isNotBlank() }
            throw ClientError.Backend(
                message?.takeIf { it.isNotBlank() } ?: "Request failed (${response.status})",
                code,
                response.status,
            )
        }
        // A 2xx body that is not a JSON object throws JSONException.
        return JSONObject(response.body)
    }

    /**
     * Shared by every instance in the process.
     */
    companion object {
        /**
         * Inserted between base URL and path by url.
         */
        const val API_VERSION = "/v1"
        const val DEMO_STARTING_CAPITAL = "10000"
        const val DEMO_TRADING_STYLE = "AI_GUARD"
        /**
         * Caps the rotation map; rotatedPair's hop limit uses the same number.
         */
        private const val MAX_ROTATIONS = 8

        /**
         * A single mutex for all instances, so only one refresh runs at a time in the process.
         */
        private val REFRESH_LOCK = Mutex()

        /** Spent refresh token → the (access, refresh) pair that replaced it. */
        private val rotations = ConcurrentHashMap<String, Pair<String, String>>()

        /**
         * Reads device fields from Build; if that throws, the bare client id without device
         * details is used.
         */
        private val CLIENT_ID: String = runCatching {
            "android/1.9.1 (${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE}; ai)"
        }.getOrDefault("android/1.9.1")

        /**
         * Called only by refreshOnce, inside the refresh lock.
         */
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // Keep the map bounded: once full, drop one entry before adding.
            if (rotations.size >= MAX_ROTATIONS) {
                // The key dropped is whichever the map iterates first, which is not tied to
                // insertion order.
                val first = rotations.keys.firstOrNull()
                if (first != null) {
                    rotations.remove(first)
                }
            }
            // Added after any eviction, so the map holds at most eight entries.
            rotations[spent] = access to refresh
        }
    }
}

/**
 * trackRecord tries these in this order.
 */
internal val TRACK_RECORD_PATHS = listOf("/track-record", "/stats/track-record")

/**
 * Values credentialAccessMode accepts; any other becomes UNKNOWN.
 */
internal val CREDENTIAL_ACCESS_MODES = setOf("INVESTOR_READ_ONLY", "TRADE_ENABLED", "UNKNOWN")

/**
 * Capabilities kept in parseBrokerConnection; any other value becomes null.
 */
internal val KAVIX_EXECUTION_CAPABILITIES = setOf(
    "UNAVAILABLE",
    "PAPER_ONLY",
    "MANUAL_AUTHORIZED",
    "AUTO_AUTHORIZED",
)

/** Broker-backed market chart timeframes. */
val BROKER_MARKET_TIMEFRAMES = setOf("", "", "", "", "")

/**
 * Absent, JSON null and blank values all give null.
 */
internal fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

/**
 * A null array gives an empty list; a non-object element throws JSONException.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map(::getJSONObject)

/**
 * A null array gives an empty list.
 */
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map(::getString)

/**
 * Encodes with UTF-8, so spaces become '+': "a b" gives "a+b".
 */
internal fun String.query(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.toString())

/**
 * Builds the performance path with only the filters given.
 */
fun performancePath(days: Int?, tradingAccountId: String?): String {
    // A blank account id is dropped like a null one.
    val params = listOfNotNull(
        days?.let { "days=$it" },
        tradingAccountId?.takeIf { it.isNotBlank() }?.let { "tradingAccountId=${it.query()}" },
    )
    // Both null gives "/performance"; days 30 with account "a b" gives
    // "/performance?days=30&tradingAccountId=a+b".
    return if (params.isEmpty()) "/performance" else "/performance?${params.joinToString("&")}"
}
