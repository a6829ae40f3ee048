/*
 * Covers the session lifecycle of ClientViewModel and MainActivity: restoring stored tokens at
 * start, signing in with a password or an emailed code, the reset mail, guest and instant demo
 * access, a sign-up whose pending code survives a restart, signing out and the theme switch. Some
 * tests drive a view model directly through newVm and settled; others launch MainActivity, tap
 * visible texts through Screen and fetch the activity's view model with vm() to read its state.
 * State that carries over between view models lives in SecureTokenStore and ThemePreferenceStore
 * on the Robolectric application, so a new view model stands for the next app start. j1 replaces
 * the backend with raw HttpServer instances on the same port to serve error responses.
 */
package com.sellatia.trader.jobs

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.MainActivity
import com.sellatia.trader.SessionPhase
import com.sellatia.trader.SignInStep
import com.sellatia.trader.SignUpStep
import com.sellatia.trader.data.PendingOtp
import com.sellatia.trader.data.SecureTokenStore
import com.sellatia.trader.data.ThemePreference
import com.sellatia.trader.data.ThemePreferenceStore
import com.sellatia.trader.notify.IntroGate
import com.sellatia.trader.testing.Screen
import com.sellatia.trader.ui.fxIsDark
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Session jobs J1-J8 and the theme switch J57. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class SessionJobsTest : StandInTest() {
    /**
     * The getter reads the application again on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * New view models start out RESTORING; settled waits until that phase ends, and the default
     * argument makes settled() mean a fresh start.
     */
    private fun settled(vm: ClientViewModel = newVm()) = vm.also { v -> waitFor { v.s.phase != SessionPhase.RESTORING } }

    private fun launch(): Screen {
        // Marking the intro as shown lets MainActivity open straight on the session screens.
        IntroGate.shownThisProcess = true
        return Screen.launch(MainActivity::class.java, Intent(app, MainActivity::class.java))
    }

    /**
     * The activity's ViewModelProvider returns the same instance the UI uses, so its state
     * reflects the taps.
     */
    private fun Screen.vm() = ViewModelProvider(activity as ComponentActivity)[ClientViewModel::class.java]

    @Test
    fun j1LaunchRestoresTheStoredSession() {
        // Nothing has been stored yet, so a fresh start ends signed out.
        assertEquals(SessionPhase.SIGNED_OUT, settled().s.phase)   // nothing stored: signed out
        // signedInVm leaves tokens in the store, and the next view model restores them.
        signedInVm(backend)
        val vm = newVm()
        waitFor { vm.s.phase != SessionPhase.RESTORING }
        assertEquals(SessionPhase.SIGNED_IN, vm.s.phase)
        assertEquals("ann@example.com", vm.s.user?.email)
        // The API answers a gateway's 503 page: the sign-in screen says so, the tokens stay for the next start.
        backend.close()
        // Binding to the backend's port makes the client's base URL reach this server; the backend
        // was closed first so the port is free.
        val down = HttpServer.create(InetSocketAddress("127.0.0.1", backend.port), 0).apply {
            createContext("/") { x -> x.sendResponseHeaders(503, 0); x.responseBody.use { it.write("<html>Unavailable</html>".toByteArray()) } }
            start()
        }
        try {
            val failed = settled()
            assertEquals(SessionPhase.SIGNED_OUT, failed.s.phase)
            // The error comes from the status code; the HTML body is not shown.
            assertEquals("Request failed (503)", failed.s.error)
            // A failed restore keeps the refresh token for the next start.
            assertNotNull(SecureTokenStore(app).refreshToken())
        } finally { down.stop(0) }
        // A 500 with an empty body is a failure too, not an empty answer.
        val blank = HttpServer.create(InetSocketAddress("127.0.0.1", backend.port), 0).apply {
            // A length of -1 sends headers with no body.
            createContext("/") { x -> x.sendResponseHeaders(500, -1); x.close() }
            start()
        }
        try {
            assertEquals("Request failed (500)", settled().s.error)
        } finally { blank.stop(0) }
    }

    @Test
    fun j2SignInWithPasswordOnTheScreen() {
        register(backend, "ann@example.com", "Secret123")
        val screen = launch()
        // The screen composes asynchronously, so the test waits for the text before tapping it.
        assertTrue(screen.waitForText("Use password instead"))
        screen.tap("Use password instead")
        screen.type("Email", "ann@example.com")
        screen.type("Password", "Wrong1234")
        // The terms must be agreed to before Continue signs in.
        screen.tap("I agree to the")
        screen.tap("Continue")
        // screen.dump() is the failure message, so a failing run shows what was on screen; the
        // wrong password leaves the phase signed out.
        assertTrue(screen.dump(), screen.waitForText("Your browser or phone may have filled in an old password"))
        assertEquals(SessionPhase.SIGNED_OUT, screen.vm().s.phase)
        screen.type("Password", "Secret123")
        screen.tap("Continue")
        assertTrue(screen.waitUntil { screen.vm().s.phase == SessionPhase.SIGNED_IN })
        assertEquals("ann@example.com", screen.vm().s.user?.email)
    }

    @Test
    fun j3SignInWithAnEmailedCodeAndBackToPassword() {
        register(backend, "ann@example.com", "Secret123")
        val vm = settled()
        // The address is given in mixed case, and codeSentTo is expected in lower case.
        vm.requestLoginCode("Ann@Example.com")
        waitFor { vm.s.signInStep == SignInStep.CODE_SENT }
        assertEquals("ann@example.com", vm.s.codeSentTo)
        // usePasswordInstead takes effect at once, so the assertions need no wait.
        vm.usePasswordInstead()
        assertEquals(SignInStep.PASSWORD, vm.s.signInStep)
        assertNull(vm.s.codeSentTo)
        vm.requestLoginCode("ann@example.com")
        waitFor { vm.s.signInStep == SignInStep.CODE_SENT }
        // lastCodeFor returns the code the backend mailed for this address.
        vm.signInWithCode(backend.lastCodeFor("ann@example.com")!!)
        waitFor { vm.s.phase == SessionPhase.SIGNED_IN }
        assertEquals("ann@example.com", vm.s.user?.email)
    }

    @Test
    fun j4ForgotPasswordSendsAResetMail() {
        register(backend, "ann@example.com", "Secret123")
        val vm = settled()
        // Counting first means the mails sent at registration don't affect the check.
        val before = backend.mailFor("ann@example.com").size
        vm.requestPasswordReset("ann@example.com")
        waitFor { vm.s.message != null }
        assertTrue(vm.s.message!!.contains("ann@example.com"))
        assertEquals(before + 1, backend.mailFor("ann@example.com").size)
    }

    @Test
    fun j5ContinueAsGuestShowsTheMarkets() {
        val vm = settled()
        assertTrue(vm.canContinueAsGuest)
        vm.continueAsGuest()
        assertEquals(SessionPhase.GUEST, vm.s.phase)
        waitFor { vm.s.markets.isNotEmpty() }
        // The signedUp flag is read on the next start, and from then on the guest option is
        // withheld.
        SecureTokenStore(app).signedUp = true                    // a device that has signed up
        assertFalse(settled().canContinueAsGuest)
    }

    @Test
    fun j6InstantDemoAccountSignsIn() {
        val vm = settled()
        vm.startInstantDemo()
        waitFor { vm.s.phase == SessionPhase.SIGNED_IN }
        val demo = vm.s.demoAccess!!
        assertEquals(demo.email, vm.s.user?.email)
        vm.logout()
        waitFor { vm.s.phase == SessionPhase.SIGNED_OUT }
        // demoAccess holds the handed-out email and password, which must still work after logging
        // out.
        vm.login(demo.email, demo.password)                     // the handed-out credentials work
        waitFor { vm.s.phase == SessionPhase.SIGNED_IN }
    }

    @Test
    fun j7SignUpDetailsCodeResendEditVerifyAndBackToLogin() {
        val vm = settled()
        vm.continueAsGuest()
        vm.openSignUp()
        // goToLogin from a guest's sign-up returns to signed out and clears the sign-up state.
        vm.goToLogin()
        assertEquals(SessionPhase.SIGNED_OUT, vm.s.phase)
        assertNull(vm.s.signUp)
        vm.openSignUp()
        vm.signUpRequestCode("Ann Lee", "Ann@Example.com", "+44 7700 900123")
        waitFor { vm.s.signUp?.step == SignUpStep.CODE_SENT }
        val first = backend.lastCodeFor("ann@example.com")!!
        // A later launch past the resend cooldown: the pending sign-up comes back and a new code goes out.
        val store = SecureTokenStore(app)
        // Backdating sentAt by the cooldown plus one second allows an immediate resend; this also
        // shows that a pending code was saved when it was sent.
        store.savePendingOtp(store.pendingOtp()!!.copy(sentAt = System.currentTimeMillis() - PendingOtp.RESEND_COOLDOWN_MS - 1_000))
        // A new view model plays the later launch and restores the pending sign-up at CODE_SENT.
        val later = settled()
        assertEquals(SignUpStep.CODE_SENT, later.s.signUp?.step)
        val mails = backend.mailFor("ann@example.com").size
        later.signUpResendCode()
        waitFor { backend.mailFor("ann@example.com").size == mails + 1 }
        later.signUpEditDetails()
        assertEquals(SignUpStep.DETAILS, later.s.signUp?.step)
        later.signUpRequestCode("Ann Lee", "ann@example.com", "+44 7700 900123")
        // Waiting for busy to clear as well ensures the new code has been sent before it is read.
        waitFor { later.s.signUp?.step == SignUpStep.CODE_SENT && !later.s.signUp!!.busy }
        val code = backend.lastCodeFor("ann@example.com")!!
        // A fresh request issues a code different from the first one.
        assertNotEquals(first, code)
        later.signUpVerify(code)
        waitFor { later.s.phase == SessionPhase.SIGNED_IN && later.s.setup != null }
        assertEquals("ann@example.com", later.s.user?.email)
        // The full name from the sign-up details reaches the profile.
        waitFor { later.s.profileDetails?.fullName == "Ann Lee" }
        assertFalse(later.canContinueAsGuest)
    }

    @Test
    fun j8SignOutEndsTheSession() {
        val vm = signedInVm(backend)
        // The token is read before logout so it can be replayed against the backend afterwards.
        val refresh = SecureTokenStore(app).refreshToken()!!
        vm.logout()
        waitFor { vm.s.phase == SessionPhase.SIGNED_OUT }
        assertNull(vm.s.user)
        // post returns the HTTP status, and 401 means the refresh token was revoked.
        assertEquals("the backend no longer honours the session", 401, post(backend, "/v1/auth/refresh", JSONObject().put("refreshToken", refresh)))
        assertEquals(SessionPhase.SIGNED_OUT, settled().s.phase)   // nothing left to restore
    }

    @Test
    fun j57ThemeSwitchIsWornAndSaved() {
        // The preference is saved before launch so the activity starts in dark.
        ThemePreferenceStore(app).save(ThemePreference.DARK)
        val screen = launch()
        assertTrue(fxIsDark)
        assertTrue(screen.waitForText("New here? Explore the live dashboard first"))
        // This is the path to the Light option; the test expects fxIsDark to flip at once and the
        // preference to be saved.
        screen.tap("New here? Explore the live dashboard first")
        screen.tap("Account")
        screen.tap("Light")
        assertFalse(fxIsDark)
        assertEquals(ThemePreference.LIGHT, ThemePreferenceStore(app).load())
    }
}
