/*
 * Drives KavixBackendClient against StubBackend, with SecureTokenStore over StubKeyStore. It
 * covers wrong-password wording, bearer-authenticated calls, token refresh, restore at launch,
 * loss of the device key and logout. Before each test the keystore stub is installed, the server
 * starts and the account is registered through a throwaway in-memory client, so each test begins
 * signed out. Each secureStore() call opens a new store over the same preferences, so a fresh
 * client sees tokens saved by an earlier one, which is how restore is exercised.
 */
package com.sellatia.trader.data

import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubBackend
import stubs.StubKeyStore

/** The session rules of the real client against the stand-in backend, with the keystore-sealed store. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var backend: StubBackend
    private val email = "ana@example.com"
    private val password = "Secret123"

    @Before
    fun start() {
        // The stub keystore is installed before any SecureTokenStore is created.
        StubKeyStore.install()
        backend = StubBackend.start()
        runBlocking { client(MemorySessionStore()).register(email, password) }
    }

    @After
    fun stop() = backend.close()

    private fun secureStore() = SecureTokenStore(RuntimeEnvironment.getApplication())
    /**
     * By default each client gets a new SecureTokenStore. Passing a MemorySessionStore keeps its
     * tokens in that one instance only.
     */
    private fun client(store: SessionStore? = secureStore()) = KavixBackendClient(backend.baseUrl, store = store)

    /**
     * Returns the exception the block throws. If nothing is thrown, fail ends the test, and
     * error("") only satisfies the Throwable return type.
     */
    private suspend fun <T> failure(block: suspend () -> T): Throwable {
        try { block() } catch (e: Exception) { return e }
        fail("expected a failure"); error("")
    }

    @Test
    fun wrongPasswordIsTurnedIntoSignInHelpsWords() = runBlocking {
        val c = client()
        // A wrong password surfaces as ClientError.Backend with status 401 and leaves the client
        // signed out.
        val e = failure { c.login(email, "Wrong1234") } as ClientError.Backend
        assertEquals(401, e.status)
        assertFalse(c.isAuthenticated())
        // wrongPassword keeps the trimmed server text and appends both help hints. A blank message
        // gets a default sentence, and a message with no full stop gets one added.
        val words = SignInHelp.wrongPassword(e.message)
        assertTrue(words.startsWith(e.message!!.trim()))
        assertTrue(words.contains(SignInHelp.EMAIL_CODE) && words.contains(SignInHelp.FORGOT_PASSWORD))
        assertTrue(SignInHelp.wrongPassword(" ").startsWith("That email and password did not match. "))
        assertTrue(SignInHelp.wrongPassword("Bad login").startsWith("Bad login. "))
    }

    @Test
    fun authenticatedCallsNeedTheBearerTokenOfTheSignIn() = runBlocking {
        val c = client()
        assertTrue(failure { c.me() } is ClientError.Unauthorized)
        // Spaces around the email are tolerated at sign-in, and the user returned by login is
        // cached.
        val user = c.login(" $email ", password)
        assertEquals(email, c.me().email)
        assertEquals(user, c.cachedUser())
        // Tokens are sealed at rest: the preferences never hold them in clear.
        val access = secureStore().accessToken()!!
        // kavix.session is the preference file that is read here, and each stored value is
        // searched as text.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kavix.session", 0).all.values
        assertTrue(prefs.none { it.toString().contains(access) })
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        val c = client()
        c.login(email, password)
        val store = secureStore()
        val (access, refresh) = store.accessToken() to store.refreshToken()
        // With the access token expired, me() refreshes once and retries. Both tokens are then
        // replaced in the shared store.
        backend.expireAccessTokens()
        assertEquals(email, c.me().email)
        assertNotEquals(access, store.accessToken())
        assertNotEquals(refresh, store.refreshToken())
    }

    @Test
    fun aRejectedRefreshEndsTheSession() = runBlocking {
        val memory = MemorySessionStore()
        val c = client(memory)
        c.login(email, password)
        // A second client adopts copies of the same tokens and logs out, so the server revokes the
        // refresh token the first client still holds.
        val other = MemorySessionStore().apply { saveTokens(memory.accessToken()!!, memory.refreshToken()!!) }
        client(other).apply { adoptStoredSession() }.logout()
        backend.expireAccessTokens()
        // The first client's refresh is now rejected: the call fails as Unauthorized, its refresh
        // token is cleared and it is signed out.
        assertTrue(failure { c.me() } is ClientError.Unauthorized)
        assertNull(memory.refreshToken())
        assertFalse(c.isAuthenticated())
    }

    @Test
    fun theStoredSessionIsRestoredAtLaunch() = runBlocking {
        // With nothing stored, restore returns null. Expiring the access token afterwards makes
        // the later restore go through a refresh.
        assertNull(client().restoreSession())
        client().login(email, password)
        backend.expireAccessTokens()
        val restored = client()
        assertTrue(restored.hasStoredSession)
        assertEquals(email, restored.restoreSession()?.email)
        assertTrue(restored.isAuthenticated())
    }

    @Test
    fun aSessionSealedUnderALostDeviceKeyIsDroppedNotCrashed() = runBlocking {
        client().login(email, password)
        // Deleting every key alias leaves the sealed tokens unreadable. Restore then returns null
        // and the stored session is dropped instead of throwing.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.let { ks -> ks.aliases().toList().forEach(ks::deleteEntry) }
        val c = client()
        assertNull(c.restoreSession())
        assertNull(c.cachedUser())
        assertFalse(c.hasStoredSession)
    }

    @Test
    fun logoutRevokesAndClearsTheSession() = runBlocking {
        val c = client()
        c.login(email, password)
        val store = secureStore()
        // A copy of the tokens is kept to show after logout that the server refuses them.
        val old = MemorySessionStore().apply { saveTokens(store.accessToken()!!, store.refreshToken()!!) }
        c.logout()
        assertFalse(c.isAuthenticated())
        assertNull(store.refreshToken())
        assertNull(c.cachedUser())
        assertNull(client().restoreSession())
        // The server no longer honours the old refresh token.
        backend.expireAccessTokens()
        // Restoring from the old copy fails and also clears the copy's refresh token.
        assertNull(client(old).restoreSession())
        assertNull(old.refreshToken())
    }
}
