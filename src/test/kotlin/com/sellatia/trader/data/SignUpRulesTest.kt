/*
 * Checks the sign-up rules: how SignUpState normalises a mobile number and checks a name and
 * email, how long a PendingOtp stays fresh, and that SecureTokenStore keeps a pending code across
 * clear(). Robolectric supplies the application context the store needs.
 */
package com.sellatia.trader.data

import com.sellatia.trader.SignUpState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubKeyStore

@RunWith(RobolectricTestRunner::class)
class SignUpRulesTest {

    @Test
    fun mobileNumbersAreNormalisedToCountryCodeAndNationalDigits() {
        val cases = mapOf(
            "98765 43210" to "+91 9876543210", "09876543210" to "+91 9876543210", "+44 7700-900123" to "+44 7700900123",
            "+919876543210" to "+91 9876543210", "+449876543210" to null, "123" to null, "98x76" to null, " " to null,
        )
        // Without a plus sign, a leading 0 is dropped and +91 is assumed, while a number given
        // with its country code keeps it. +44 with these digits is refused, as are short, lettered
        // and blank inputs.
        assertEquals(cases, cases.keys.associateWith { SignUpState.normaliseMobile(it) })
        // defaultDial replaces the assumed 91.
        assertEquals("+1 5551234", SignUpState.normaliseMobile("5551234", defaultDial = "1"))
    }

    @Test
    fun detailsMustBePlausible() {
        // Input is trimmed before checking: a one-letter name and a domain without a dot are
        // refused.
        assertFalse(SignUpState.validName(" A "))
        assertTrue(SignUpState.validName(" Al "))
        assertFalse(SignUpState.validEmail("a@b"))
        assertTrue(SignUpState.validEmail(" a@b.co "))
    }

    @Test
    fun aSentCodeStaysFreshForFifteenMinutesOnly() {
        val otp = PendingOtp(PendingOtp.Kind.SIGNUP, "a@b.co", sentAt = 1_000_000L)
        // The freshness window includes its end at MAX_AGE_MS, and a sentAt later than now is not
        // fresh.
        assertTrue(otp.isFresh(1_000_000L + PendingOtp.MAX_AGE_MS))
        assertFalse(otp.isFresh(1_000_001L + PendingOtp.MAX_AGE_MS))
        assertFalse(otp.isFresh(999_999L))
    }

    @Test
    fun aPendingSignUpSurvivesTheSessionBeingCleared() {
        StubKeyStore.install()
        val store = SecureTokenStore(RuntimeEnvironment.getApplication())
        val otp = PendingOtp(PendingOtp.Kind.SIGNUP, "a@b.co", "Ana", "+91 9876543210", sentAt = 5L)
        store.saveTokens("a", "r")
        store.savePendingOtp(otp)
        // clear removes the tokens but not the pending code, and a reopened store reads the same
        // PendingOtp back.
        store.clear()
        val reopened = SecureTokenStore(RuntimeEnvironment.getApplication())
        assertEquals(otp, reopened.pendingOtp())
        assertEquals(null, reopened.refreshToken())
        reopened.clearPendingOtp()
        assertEquals(null, reopened.pendingOtp())
    }
}
