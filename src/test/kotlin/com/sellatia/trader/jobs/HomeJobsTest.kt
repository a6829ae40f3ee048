/*
 * Drives signed-in ClientViewModel sessions against a StubBackend started for each test, and
 * checks what the view model's state and screens show. JobSeed changes the server directly over
 * HTTP, and the tests wait for the app to pick that up. JobSeed logs in when it is built and
 * reuses that bearer token on every later call. Its helpers depend on each other: fund comes
 * before openPosition, and evaluate's decision id is what authorises the order. idleMain and
 * waitFor advance the paused main looper so the app's timers fire without real waiting.
 * ManifestCache answers the app-update manifest from the JVM response cache.
 */
package com.sellatia.trader.jobs

import android.content.Intent
import android.os.Looper
import com.sellatia.trader.ClientState
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.MainActivity
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.data.AccountView
import com.sellatia.trader.data.AppUpdates
import com.sellatia.trader.data.DemoWords
import com.sellatia.trader.data.HomeRecordSource
import com.sellatia.trader.jobs.JobSeed.Companion.EMAIL
import com.sellatia.trader.jobs.JobSeed.Companion.idleMain
import com.sellatia.trader.jobs.JobSeed.Companion.signOut
import com.sellatia.trader.notify.IntroGate
import com.sellatia.trader.testing.Screen
import java.math.BigDecimal
import java.net.CacheResponse
import java.net.CacheRequest
import java.net.HttpURLConnection
import java.net.ResponseCache
import java.net.SecureCacheResponse
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubBackend

/**
 * Sets up, straight on the stand-in (as another device or the broker would), what a job starts from:
 * funds, positions, MT5 links, autopilot and risk settings. Never the app's own path under test.
 */
class JobSeed(private val b: StubBackend, email: String = EMAIL, password: String = "Secret123") {
    /**
     * EMAIL is shared with the tests, so JobSeed logs in as the same account that signedInVm
     * registered.
     */
    companion object {
        const val EMAIL = "ann@example.com"

        /** Runs the paused main looper [ms] of simulated time at once (the app's timers), no real waiting. */
        fun idleMain(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /** Signs [vm] out so its loops stop. */
        fun signOut(vm: ClientViewModel) { vm.logout(); waitFor { vm.state.value.phase == SessionPhase.SIGNED_OUT } }
    }

    /**
     * This runs at construction, so a JobSeed can only be built after the account is registered,
     * and a failed login throws from call. It is sent without auth because no token exists yet.
     */
    private val token = call("POST", "/v1/auth/login", JSONObject().put("email", email).put("password", password), auth = false)
        .getJSONObject("tokens").getString("accessToken")

    /**
     * Every request gets a new random Idempotency-Key. Any status of 400 or more throws
     * IllegalStateException with the method, path, status and the server's error text. Every
     * response body must be a JSON object.
     */
    fun call(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        val c = URL(b.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Idempotency-Key", UUID.randomUUID().toString())
        if (auth) c.setRequestProperty("Authorization", "Bearer $token")
        // doOutput is set before the stream is opened, and only when there is a body, so GETs send
        // none.
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val ok = c.responseCode < 400
        // Failures read errorStream rather than inputStream, so the thrown message carries the
        // server's own text.
        val text = (if (ok) c.inputStream else c.errorStream).bufferedReader().readText()
        check(ok) { "$method $path: ${c.responseCode} $text" }
        return JSONObject(text)
    }

    /**
     * Builds the query parameter that scopes a read to one trading account.
     */
    private fun q(id: String) = "tradingAccountId=$id"
    private fun post(path: String, body: JSONObject) = call("POST", path, body)

    fun practiceId(): String = accountId("PRACTICE")
    /** The app's own account, which a bridge link reads and trades. */
    fun appId(): String = accountId("LIVE")
    /**
     * Takes the first account whose environment matches and throws NoSuchElementException if none
     * does.
     */
    private fun accountId(environment: String): String = call("GET", "/v1/accounts").getJSONArray("accounts").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("environment") == environment }.getString("id")
    }
    /**
     * Each call deposits a fixed 10000, so calling it twice on one account deposits twice.
     */
    fun fund(id: String) { post("/v1/deposits", JSONObject().put("tradingAccountId", id).put("amount", 10000)) }
    fun balance(id: String): String = call("GET", "/v1/execution/account?${q(id)}").getString("balance")
    fun profile(id: String): JSONObject = call("GET", "/v1/risk/profile?${q(id)}").getJSONObject("profile")
    /**
     * The package is always AI_GUARD; only the overrides change from call to call.
     */
    fun setProfile(id: String, overrides: JSONObject) {
        call("PUT", "/v1/risk/profile", JSONObject().put("tradingAccountId", id).put("package", "AI_GUARD").put("overrides", overrides))
    }
    /**
     * Returns the autopilot agent's status string as the server holds it, such as ACTIVE or
     * DISABLED.
     */
    fun agentStatus(id: String): String = call("GET", "/v1/autopilot?${q(id)}").getJSONObject("agent").getString("status")
    /**
     * The action is part of the path (the tests pass "enable"), and the body always sends enabled
     * true.
     */
    fun autopilot(id: String, action: String) { post("/v1/autopilot/$action", JSONObject().put("tradingAccountId", id).put("enabled", true)) }

    /** A MANUAL risk check of an EURUSD buy 30 pips from its stop, 60 from its target. */
    fun evaluate(id: String, lots: String): JSONObject {
        // Prices are derived from the live ask: with an ask of 1.1000 the stop is 1.0970 and the
        // target 1.1060. toPlainString keeps exponent notation out of the JSON.
        val ask = BigDecimal(quote("EURUSD").getString("ask"))
        return post("/v1/risk/evaluations", JSONObject().put("tradingAccountId", id).put("symbol", "EURUSD").put("side", "BUY")
            .put("entry", ask.toPlainString()).put("stop", (ask - BigDecimal("0.0030")).toPlainString())
            .put("target", (ask + BigDecimal("0.0060")).toPlainString()).put("source", "MANUAL").put("requestedQuantity", lots))
            .getJSONObject("decision")
    }

    /** Opens an EURUSD buy of [lots] on account [id]; returns the position id. */
    fun openPosition(id: String, lots: String = "0.20"): String {
        // A MARKET order is accepted only with the id of this evaluation's decision, so each open
        // costs two requests.
        val d = evaluate(id, lots)
        return post("/v1/execution/orders", JSONObject().put("tradingAccountId", id).put("symbol", "EURUSD").put("side", "BUY")
            .put("orderType", "MARKET").put("riskDecisionId", d.getString("id")))
            .getJSONObject("order").getString("positionId")
    }
    /**
     * Closes the whole position; the empty body still triggers doOutput in call.
     */
    fun close(positionId: String) { post("/v1/execution/positions/$positionId/close", JSONObject()) }

    /**
     * Quotes are read without auth. first throws if the symbol is not listed.
     */
    fun quote(symbol: String): JSONObject = call("GET", "/market/quotes", auth = false).getJSONArray("quotes").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("symbol") == symbol }
    }

    /** An MT5 login connected through the cloud connector (as from another device); returns (connection id, trading account id). */
    fun mt5(server: String, login: String): Pair<String, String> {
        // The account type comes from the server name's suffix: a name ending in "Demo" gives
        // DEMO, any other gives REAL.
        val kind = if (server.endsWith("Demo")) "DEMO" else "REAL"
        val id = post("/v1/brokers/metaapi/connect", JSONObject().put("serverName", server).put("login", login).put("password", "secret12")
            .put("accountType", kind)).getJSONObject("connection").getString("id")
        var status: JSONObject
        // Polls without pause or limit until the status is CONNECTED. Only the connected record
        // carries the trading account id that is returned.
        do status = call("GET", "/v1/brokers/metaapi/$id/status").getJSONObject("connection") while (status.getString("status") != "CONNECTED")
        return id to status.getString("tradingAccountId")
    }

    /** An MT5 login linked through the KAVIX bridge on [server], OrionMarkets-Demo unless named (as from another device); returns the connection id. */
    fun bridge(login: String, server: String = "srv_orion_demo"): String {
        val id = post("/v1/brokers/connect/start", JSONObject().put("brokerServerId", server).put("login", login)).getJSONObject("connection").getString("id")
        repeat(2) { post("/v1/brokers/connect/$id/verify", JSONObject()) }
        return id
    }
}

/** J9-J17: home, account view, notices and the free demo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class HomeJobsTest : StandInTest() {
    /**
     * Left null unless a test signs in through signIn, so stop signs out only those view models.
     */
    private var vm: ClientViewModel? = null
    /**
     * Always reads the latest state snapshot, and throws if signIn has not run.
     */
    private val st: ClientState get() = vm!!.state.value

    @After fun stop() { vm?.let(::signOut) }

    /**
     * Stores the view model so stop can sign it out.
     */
    private fun signIn(paid: Boolean = false) = signedInVm(backend, EMAIL, paid = paid).also { vm = it }

    @Test
    fun j9RefreshLoadsTheAccountAndRepeatsEvery30Seconds() {
        signIn()
        waitFor { st.notifications != null } // the first refresh has run to its end and the loop sleeps
        assertTrue(st.account != null && st.traderToday != null && st.autopilot != null)
        // A newly registered account starts with a zero balance.
        assertEquals(0.0, st.accountState!!.balance.toDouble(), 0.0)
        val seed = JobSeed(backend)
        val id = seed.practiceId()
        seed.fund(id)
        // One position is left open and a second is opened and closed. After the next refresh that
        // gives one open position, one history row and two trades used today.
        seed.openPosition(id)
        seed.close(seed.openPosition(id))
        idleMain(31_000) // the loop's own 30 s tick; the test asks for nothing
        waitFor { st.history.size == 1 && st.accountState?.positions?.size == 1 && st.traderToday?.tradesUsed == 2 }
        // The refreshed balance must equal what the server reports after the deposit and the
        // closed trade.
        assertEquals(seed.balance(id).toDouble(), st.accountState!!.balance.toDouble(), 0.0)
    }

    @Test
    fun j10HomeRecordShowsTheDemoAccountsClosedTrades() {
        val vm = signIn()
        val seed = JobSeed(backend)
        val id = seed.practiceId()
        seed.fund(id)
        seed.close(seed.openPosition(id))
        // The demo must be known before loadHomeRecord, since the record comes from the demo
        // account.
        waitFor { st.demo != null }
        vm.loadHomeRecord()
        waitFor { st.homeRecord != null && !st.homeRecordLoading }
        // The source is the funded practice account, marked as a demo and not as a teaser.
        assertEquals(HomeRecordSource.Account(id, demo = true, teaser = false), st.homeRecordSource)
        assertEquals(1, st.homeRecord!!.closedTrades)
    }

    @Test
    fun j11LiveOpenTradesArePolledOnlyWhileVisible() {
        val vm = signIn()
        val seed = JobSeed(backend)
        // acct is the trading account behind the MT5 link; positions opened on it are what the
        // broker list shows.
        val (conn, acct) = seed.mt5("OrionMarkets-Demo", "7012345")
        seed.fund(acct)
        val first = seed.openPosition(acct)
        // The link was made off-app, so a refresh is needed before the app shows it.
        vm.refresh()
        waitFor { st.linkedConnection?.id == conn }
        vm.setLiveTradesVisible(true)
        // A broker position's ticket is the server's position id.
        waitFor { st.brokerPositions?.map { it.ticket } == listOf(first) }
        assertEquals("LIVE", st.liveTradesSync?.state)
        vm.setLiveTradesVisible(false)
        seed.openPosition(acct)
        // Two simulated minutes pass, then a real pause lets any background request finish, then a
        // short idle delivers its result. The count must still be one.
        idleMain(120_000)
        Thread.sleep(300)
        idleMain(100)
        assertEquals("no poll while hidden", 1, st.brokerPositions!!.size)
        // Becoming visible again polls at once, so the second position appears.
        vm.setLiveTradesVisible(true)
        waitFor { st.brokerPositions?.size == 2 }
        vm.setLiveTradesVisible(true) // a page switch: the next page's box enters before the one left reports leaving
        vm.setLiveTradesVisible(false)
        seed.openPosition(acct)
        // After two enters and one leave the trades still count as visible, so within 16 simulated
        // seconds the third position shows.
        idleMain(16_000)
        waitFor { st.brokerPositions?.size == 3 }
    }

    @Test
    fun j12SwitchTheRealDemoViewAndPickTheMt5Account() {
        val vm = signIn()
        val seed = JobSeed(backend)
        seed.mt5("OrionMarkets-Demo", "7012345")
        val (second, secondAcct) = seed.mt5("HalcyonTrade-Demo", "8012399")
        vm.refresh()
        // With two MT5 links the home starts in the REAL view.
        waitFor { st.directConnections.size == 2 && st.demo != null && st.shownAccount == AccountView.REAL }
        vm.selectAccountView(AccountView.DEMO)
        // The demo account is unfunded, so the DEMO view shows a zero balance.
        waitFor { st.shownAccount == AccountView.DEMO && st.accountState?.balance?.toDouble() == 0.0 }
        assertEquals(st.demo!!.accountId, st.recordAccountId)
        // Picking an MT5 account also switches the view back to REAL.
        vm.selectMt5Account(second)
        waitFor { st.recordAccountId == secondAcct && st.accountState?.balance == seed.balance(secondAcct) }
        assertEquals(AccountView.REAL, st.shownAccount)
        assertEquals(second, st.linkedConnection?.id)
        // Turning on the demo's autopilot makes the later check show that the agent read is the
        // app account's and not the demo's.
        seed.autopilot(st.demo!!.accountId, "enable")
        val bridge = seed.bridge("5012345") // a bridge link wins: it trades the app's own account, whose record the app cannot name
        val balance = seed.balance(seed.appId())
        vm.refresh()
        waitFor { st.linkedConnection?.id == bridge && st.accountState?.balance == balance }
        assertEquals("the app account's agent, not the demo's", "DISABLED", st.autopilot!!.agent.status)
        // After a real pause and a looper drain, performance stays null under the bridge link.
        vm.loadPerformance(90)
        Thread.sleep(300)
        idleMain(100)
        assertNull(st.performance)
    }

    @Test
    fun j13ProModeShowsTheMt5Terminal() {
        signedInVm(backend, EMAIL) // leaves the stored session the launch restores
        // The how-to pages still appear after launch and are skipped below.
        IntroGate.shownThisProcess = true
        val screen = Screen.launch(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        assertTrue(screen.dump(), screen.waitForText("How to use KAVIX"))
        screen.tap("Skip") // the how-to pages open once, on the first start
        assertTrue(screen.dump(), screen.waitUntil { "PRO" in screen.texts() })
        // The terminal tabs are absent until PRO is tapped.
        assertFalse(screen.dump(), "Quotes" in screen.texts())
        screen.tap("PRO")
        // PRO mode shows the terminal tabs together with the signed-in email.
        assertTrue(screen.dump(), screen.waitUntil { screen.texts().containsAll(listOf("Quotes", "Chart", "Trade", "History", EMAIL)) })
    }

    @Test
    fun j14AppUpdateNoticeIsShownThenDismissed() {
        // The test expects this manifest to be offered as an update and its versionName to reach
        // the state.
        val manifest = """{"versionCode":999999,"versionName":"9.9.9","url":"https://trade.vendor.example/downloads/kavix.apk","notes":"Faster charts"}"""
        ResponseCache.setDefault(ManifestCache(manifest)) // the manifest host, answered from the JVM's response cache
        try {
            val vm = signIn()
            waitFor { st.appUpdate != null }
            assertEquals("9.9.9", st.appUpdate!!.versionName)
            vm.dismissAppUpdate()
            assertNull(st.appUpdate)
        } finally {
            // Reset in finally so later tests fetch over the network again, even when this one
            // fails.
            ResponseCache.setDefault(null)
        }
    }

    @Test
    fun j15MessagesAreDismissed() {
        val vm = signIn()
        waitFor { st.demo != null }
        vm.selectStyle("AI_SAFE")
        // Saving a style sets the confirmation message shown on the home.
        waitFor { st.message == "Trading style saved." }
        vm.dismissMessage()
        // Dismissing clears the message and leaves no error behind.
        assertNull(st.message)
        assertNull(st.error)
    }

    @Test
    fun j16StartTheFreeDemoFundsItSetsTheStyleAndStartsAutopilot() {
        val vm = signIn()
        waitFor { st.demo != null }
        // A new account's demo starts fresh, so startDemo has work to do.
        assertTrue(st.demo!!.fresh)
        vm.startDemo()
        // demoBusy clears when startDemo has finished, whether it succeeded or failed.
        waitFor { !st.demoBusy }
        assertNull(st.demoError)
        assertEquals(DemoWords.STARTED, st.message)
        val demo = st.demo!!
        assertTrue(demo.funded && demo.aiOn)
        assertEquals("what PRO's terminal reads", demo.balance!!.toDouble(), st.accountState!!.balance.toDouble(), 0.0)
        // Starting the demo sets the account's risk package on the server.
        assertEquals("AI_DAILY_TRADER", JobSeed(backend).profile(demo.accountId).getString("package"))
    }

    @Test
    fun j17DemoAutopilotSwitchesOnAndOff() {
        val vm = signIn()
        waitFor { st.demo != null }
        val seed = JobSeed(backend)
        vm.setDemoAutopilot(true)
        waitFor { !st.demoBusy }
        assertTrue(st.demo!!.aiOn)
        // The switch is confirmed both on the server and in the app's autopilot state.
        assertEquals("ACTIVE", seed.agentStatus(st.demo!!.accountId))
        assertEquals("ACTIVE", st.autopilot?.agent?.status)
        IntroGate.shownThisProcess = true
        val screen = Screen.launch(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        assertTrue(screen.dump(), screen.waitForText("How to use KAVIX"))
        screen.tap("Skip")
        screen.tap("Autopilot")
        assertTrue(screen.dump(), screen.waitForText("KAVIX AI on your demo"))
        // The Autopilot page must describe the demo's agent, not a switched-off or unlinked state.
        assertFalse("the hero tells the demo's Autopilot: " + screen.dump(), screen.texts().any { it == "Autopilot OFF" || it == "Connect your MT5 account first." })
        // Switching off is confirmed on the server as DISABLED.
        vm.setDemoAutopilot(false)
        waitFor { !st.demoBusy }
        assertFalse(st.demo!!.aiOn)
        assertEquals("DISABLED", seed.agentStatus(st.demo!!.accountId))
    }
}

/** Answers the app-update manifest URL from the response cache, so its fetch needs no network. */
private class ManifestCache(private val json: String) : ResponseCache() {
    /**
     * Returns null for every URI but the manifest URL, so all other fetches go to the network as
     * usual.
     */
    override fun get(uri: URI, method: String?, headers: MutableMap<String, MutableList<String>>?): CacheResponse? =
        if (uri.toString() != AppUpdates.MANIFEST_URL) null else object : SecureCacheResponse() {
            // The null key holds the status line, which is how URLConnection header maps carry it.
            override fun getHeaders(): MutableMap<String?, MutableList<String>> =
                hashMapOf(null to mutableListOf("HTTP/1.1 200 OK"), "Content-Type" to mutableListOf("application/json"))
            override fun getBody() = json.byteInputStream()
            // A fixed cipher suite and empty certificate data are enough for the connection to
            // accept the cached answer.
            override fun getCipherSuite() = "TLS_AES_128_GCM_SHA256"
            override fun getLocalCertificateChain() = null
            override fun getServerCertificateChain() = emptyList<java.security.cert.Certificate>()
            override fun getPeerPrincipal() = null
            override fun getLocalPrincipal() = null
        }
    /**
     * Returning null means nothing the app fetches is ever stored.
     */
    override fun put(uri: URI, conn: URLConnection): CacheRequest? = null
}
