/*
 * Runs the real KavixBackendClient against StubBackend to check how PlanGate.of maps a
 * subscription to trading rights. It also checks that MetaApiConnectFlow.submit sends nothing
 * without an active or trial plan, and how UsdtPayments turns a USDT payment intent into stages,
 * countdowns and messages. Before each test a fresh account is registered and signed in, and the
 * stub is closed afterwards, so every test starts with no plan.
 */
package com.sellatia.trader.data

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubBackend

/** The plan gate read from the server's subscription, and the USDT payment stages. */
@RunWith(RobolectricTestRunner::class)
class PlanAndPaymentTest {
    private lateinit var backend: StubBackend
    private lateinit var client: KavixBackendClient
    private val email = "ben@example.com"

    @Before
    fun start() = runBlocking {
        backend = StubBackend.start()
        // An in-memory session store keeps these tests off the keystore.
        client = KavixBackendClient(backend.baseUrl, store = MemorySessionStore())
        client.register(email, "Secret123")
        client.login(email, "Secret123")
        // The block ends with Unit so the @Before method returns Unit instead of the login result.
        Unit
    }

    @After
    fun stop() = backend.close()

    private suspend fun gate() = PlanGate.of(client.currentSubscription())

    @Test
    fun onlyAnActiveOrTrialPlanMayTrade() = runBlocking {
        // A new account reads NeedsPlan, which locks the app. A plan request moves it to Pending,
        // which still cannot trade, and only the stub's markPaid makes it Active with the code the
        // stub assigns.
        assertEquals(PlanGate.NeedsPlan, gate())
        assertTrue(gate().isLocked)
        client.requestPlan("GOLD_INTRADAY", "paid by card")
        assertEquals(PlanGate.Pending("GOLD_INTRADAY"), gate())
        assertFalse(gate().canTrade)
        backend.markPaid(email)
        assertEquals(PlanGate.Active("PRO_MONTHLY"), gate())
        assertTrue(gate().canTrade)
    }

    @Test
    fun gateStatusesAreMatchedExactly() {
        fun sub(status: String?, requested: String? = null) = CurrentSubscription("GOLD_STARTER", null, status, true, "",
            requests = listOfNotNull(requested?.let { PlanRequestRecord(it, "2026-01-01T00:00:00Z") }))
        assertEquals(PlanGate.Unknown, PlanGate.of(null))
        // Unknown neither trades nor locks, so the screen waits instead of prompting for a plan.
        assertFalse(PlanGate.Unknown.canTrade || PlanGate.Unknown.isLocked)
        assertTrue(PlanGate.of(sub("TRIAL")).canTrade)
        // Status matching is case-sensitive: a lowercase active counts as no plan.
        assertEquals(PlanGate.NeedsPlan, PlanGate.of(sub("active")))
        // An ACTIVE status wins over a requested plan, while CANCELLED with a request reads as
        // Pending on the requested code.
        assertEquals(PlanGate.Active("GOLD_STARTER"), PlanGate.of(sub("ACTIVE", requested = "PRO_MONTHLY")))
        assertEquals(PlanGate.Pending("PRO_MONTHLY"), PlanGate.of(sub("CANCELLED", requested = "PRO_MONTHLY")))
    }

    @Test
    fun aBrokerConnectIsNotSentWithoutAPlan() = runBlocking {
        val request = MetaApiConnectRequest(" Broker-Demo ", "123", "pw", "DEMO")
        var sent = 0
        // For each blocking gate, submit returns NeedsSubscription without calling the send block,
        // which the counter at 0 proves.
        for (gate in listOf(PlanGate.NeedsPlan, PlanGate.Pending("X"), PlanGate.Unknown)) {
            assertEquals(MetaApiConnectFlow.Outcome.NeedsSubscription, MetaApiConnectFlow.submit(gate, request) { sent++ })
        }
        assertEquals(0, sent)
        // Sent carries the block's result, here the value of sent++ before the increment, 0.
        assertEquals(MetaApiConnectFlow.Outcome.Sent(0), MetaApiConnectFlow.submit(PlanGate.Trial(null), request) { sent++ })
        // A send that throws is reported as Failed rather than escaping.
        val boom = MetaApiConnectFlow.submit(PlanGate.Active(null), request) { error("down") }
        assertTrue(boom is MetaApiConnectFlow.Outcome.Failed)
    }

    @Test
    fun paymentStagesCountdownAndWordsFollowTheServer() {
        val base = UsdtIntent("i", "P", "TRC20", "TRON", "T1", "49.5", null, null, "PENDING", null, null, null)
        // Each known status maps to its own stage, and an unknown one falls back to WAITING.
        assertEquals(mapOf("CONFIRMED" to UsdtStage.PAID, "REJECTED" to UsdtStage.REJECTED, "EXPIRED" to UsdtStage.EXPIRED, "SUBMITTED" to UsdtStage.CHECKING, "ODD" to UsdtStage.WAITING),
            listOf("CONFIRMED", "REJECTED", "EXPIRED", "SUBMITTED", "ODD").associateWith { UsdtPayments.stage(base.copy(status = it)) })
        // A past expiry clamps to 0 seconds, and unreadable text gives null.
        assertEquals(0L, UsdtPayments.secondsLeft("2020-01-01T00:00:00Z", Instant.now()))
        assertEquals(null, UsdtPayments.secondsLeft("soon", Instant.now()))
        // countdown shows m:ss under an hour (2825 s is 47:05) and h:mm:ss from an hour (3730 s is
        // 1:02:10).
        assertEquals("47:05", UsdtPayments.countdown(2825))
        assertEquals("1:02:10", UsdtPayments.countdown(3730))
        // A hash with a space or too few characters is refused.
        assertFalse(UsdtPayments.hashLooksValid("0x12 34567890"))
        assertFalse(UsdtPayments.hashLooksValid("0x1234"))
        // Known error codes and offline failures get fixed wording, and any other backend error
        // shows the server's message unchanged.
        assertTrue(UsdtPayments.friendly(ClientError.Backend("x", "TX_ALREADY_USED", 409)).startsWith("This transaction was already used"))
        assertTrue(UsdtPayments.friendly(ClientError.Offline()).contains("Your payment is safe"))
        assertEquals("Plain words", UsdtPayments.friendly(ClientError.Backend("Plain words", "OTHER", 400)))
    }
}
