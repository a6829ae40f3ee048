/*
 * Drives ClientViewModel through the account features against the inherited backend: security
 * sessions, editing the profile and resending the check mail, identity verification with a
 * document upload, and the performance and ledger records. Most steps go through settle, which
 * runs an action, polls until accountBusy clears and requires accountError to be null, so each
 * step must succeed before the next one reads s. A second client with its own in-memory session
 * store acts as another device: it opens a second session or funds an account outside the view
 * model.
 */
package com.sellatia.trader.jobs

import android.net.Uri
import android.os.Looper
import com.sellatia.trader.ClientViewModel
import com.sellatia.trader.data.KavixBackendClient
import com.sellatia.trader.data.MemorySessionStore
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Profile: J48 security, J49 profile and e-mail check, J50 identity verification, J51 records. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : StandInTest() {
    private val email = "ann@example.com"

    /**
     * A fresh MemorySessionStore keeps this client's tokens apart from the signed-in view model's.
     */
    private fun otherDevice() = KavixBackendClient(backend.baseUrl, store = MemorySessionStore())

    /** Runs an account action and waits until it has settled. */
    private fun ClientViewModel.settle(action: ClientViewModel.() -> Unit) {
        action()
        waitFor { !s.accountBusy }
        assertEquals(null, s.accountError)
    }

    @Test
    fun j48SessionsAreListedAnotherIsRevokedAndThePasswordChanges() = runBlocking {
        val vm = signedInVm(backend)
        otherDevice().login(email, "Secret123")
        vm.settle { loadSecurity() }
        // single throws unless exactly one listed session differs from the current one.
        val other = vm.s.sessions!!.single { it.id != vm.s.currentSessionId }
        assertEquals(2, vm.s.sessions!!.size)
        vm.settle { revokeSession(other.id) }
        // A revoked session stays in the list with revokedAt set; it is not removed.
        assertNotNull(vm.s.sessions!!.single { it.id == other.id }.revokedAt)
        vm.settle { changePassword("Secret123", "Better4567") }
        assertTrue(vm.s.accountMessage!!.startsWith("Password changed."))
        // A login from a new device with the new password shows that the change reached the
        // backend.
        assertEquals(email, otherDevice().login(email, "Better4567").email)
    }

    @Test
    fun j49ProfileIsReadSavedAndTheEmailCheckIsSentAgain() {
        val vm = signedInVm(backend)
        vm.settle { loadProfile() }
        assertEquals(email, vm.s.profileDetails!!.email)
        assertFalse(vm.s.profileDetails!!.emailVerified)
        vm.settle { saveProfile("Ann Lee", "98765 43210", "IN") }
        assertEquals("Ann Lee", vm.s.profileDetails!!.fullName)
        assertEquals("IN", vm.s.profileDetails!!.country)
        // Only the digits are compared, and only as a suffix, so any formatting or prefix the
        // backend adds to the number does not fail the check.
        assertTrue(vm.s.profileDetails!!.mobile!!.filter(Char::isDigit).endsWith("9876543210"))
        vm.settle { resendVerification() }
        // Two mails after the resend means exactly one existed before it.
        assertEquals(2, backend.mailFor(email).size)
    }

    @Test
    fun j50IdentityCheckFieldsUploadDeleteAndSubmit() {
        val vm = signedInVm(backend)
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val scan = Uri.parse("content://test.docs/passport.jpg")
        var readOnMain = false
        // The supplier runs each time the content is opened; the OR keeps the flag true once any
        // read has happened on the main looper.
        resolver.registerInputStreamSupplier(scan) {
            readOnMain = readOnMain || Looper.myLooper() == Looper.getMainLooper()
            // These 2048 bytes are the size that sizeBytes must report below.
            ByteArrayInputStream(ByteArray(2048) { it.toByte() })
        }
        vm.settle { loadKyc() }
        assertEquals("DRAFT", vm.s.kycCase!!.status)
        vm.settle {
            saveKyc(mapOf("legalName" to "Ann Lee", "dateOfBirth" to "1990-04-02", "nationality" to "IN", "residenceCountry" to "IN",
                "addressLine" to "1 MG Road", "city" to "Pune", "postalCode" to "411001", "idNumber" to "P1234567"))
        }
        // With every field saved, the document is the only item still missing.
        assertEquals(listOf("identity document"), vm.s.kycCase!!.missing)
        vm.settle { uploadKyc("PASSPORT", scan) }
        val doc = vm.s.kycCase!!.documents.single()
        assertEquals("passport.jpg" to 2048L, doc.fileName to doc.sizeBytes)
        assertFalse("the photo is read off the main thread", readOnMain)
        // The document is deleted and then uploaded again, so the case has a document when it is
        // submitted.
        vm.settle { deleteKycDocument(doc.id) }
        assertTrue(vm.s.kycCase!!.documents.isEmpty())
        vm.settle { uploadKyc("PASSPORT", scan) }
        vm.settle { submitKyc() }
        assertEquals("SUBMITTED", vm.s.kycStatus)
        // Once submitted, the case can no longer be edited.
        assertFalse(vm.s.kycCase!!.editable)
    }

    @Test
    fun j51PerformanceForAPeriodAndTheLedgerRecords() = runBlocking {
        val vm = signedInVm(backend)
        waitFor { vm.s.demo != null }
        // apply returns the client after its login, so the deposit of 2500 is made from the other
        // session.
        otherDevice().apply { login(email, "Secret123") }.fundPracticeAccount(vm.s.demo!!.accountId, "2500")
        vm.loadPerformance(30)
        waitFor { vm.s.performance != null }
        assertEquals(30, vm.s.performanceDays)
        vm.loadPortfolioRecords()
        waitFor { vm.s.transactions != null && vm.s.kycStatus != null }
        assertEquals("DEPOSIT" to 2500.0, vm.s.transactions!!.single().let { it.type to it.amount.toDouble() })
        assertEquals("DRAFT", vm.s.kycStatus)
    }
}
