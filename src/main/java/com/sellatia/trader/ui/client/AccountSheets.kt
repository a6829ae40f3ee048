/*
 * Three account sheets, for profile, security and identity verification, follow one pattern. Each
 * starts its load action once on opening and reads the loaded data from ClientState. Edits live in
 * local remembered state until an AccountActions call sends them. Each shows the shared busy,
 * error and message lines through AccountSheetTop. Dismissing any of them clears the account
 * notice before the caller's onDismiss runs.
 */
package com.sellatia.trader.ui.client

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.sellatia.trader.ClientState
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBull
import com.sellatia.trader.ui.fxGold
import com.sellatia.trader.ui.fxText

/** The KYC fields the backend keeps, with the label each field shows. */
private val KYC_FIELDS = listOf(
    "legalName" to "Legal name", "dateOfBirth" to "Date of birth (YYYY-MM-DD)", "nationality" to "Nationality",
    "residenceCountry" to "Country of residence", "addressLine" to "Address", "city" to "City",
    "postalCode" to "Postal code", "idNumber" to "ID number",
)

/** The documents the identity check asks for. */
private val KYC_DOCUMENTS = listOf("ID_DOCUMENT" to "ID document", "PROOF_OF_ADDRESS" to "Proof of address", "SELFIE" to "Selfie")

/** Heading, busy line and the account notice or error every account sheet shows. */
@Composable
private fun ColumnScope.AccountSheetTop(title: String, state: ClientState) {
    Text(title, color = fxText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.tight)
    // The busy line shows only while accountBusy is true. StatusLine draws nothing for null, so
    // the error and message lines appear only when set.
    if (state.accountBusy) StatusLine("Working…")
    StatusLine(state.accountError, error = true)
    StatusLine(state.accountMessage, color = fxAccent)
}

/** Profile details and the e-mail confirmation. */
@Composable
fun ProfileSheet(state: ClientState, actions: AccountActions, onDismiss: () -> Unit) {
    // LaunchedEffect(Unit) runs once when the sheet enters composition. The profile is therefore
    // fetched each time the sheet opens, not on recompositions.
    LaunchedEffect(Unit) { actions.onLoadProfile() }
    val p = state.profileDetails
    // Keyed on p, so when the loaded profile arrives or changes, the fields reset to its values.
    // Until then they start empty, and text typed before the load finishes is replaced.
    var name by remember(p) { mutableStateOf(p?.fullName.orEmpty()) }
    var mobile by remember(p) { mutableStateOf(p?.mobile.orEmpty()) }
    var country by remember(p) { mutableStateOf(p?.country.orEmpty()) }
    // The notice is cleared first, so a message left by this sheet does not carry over into the
    // next account sheet.
    ScrollSheet({ actions.onClearNotice(); onDismiss() }) {
        AccountSheetTop("Profile", state)
        // Falls back to the signed-in user's e-mail while the profile is still loading, and to a
        // dash when neither is known.
        PremiumFact("E-mail", p?.email ?: state.user?.email ?: "—")
        if (p != null) {
            PremiumFact("E-mail confirmed", if (p.emailVerified) "Yes" else "Not yet")
            if (!p.emailVerified) WebButton("Resend confirmation e-mail", false, actions.onResendVerification)
        }
        LabeledField("Full name", name, { name = it })
        LabeledField("Mobile", mobile, { mobile = it }, keyboard = KeyboardType.Phone)
        LabeledField("Country", country, { country = it })
        // Sends the three field values exactly as typed, without trimming.
        WebButton("Save profile", true, { actions.onSaveProfile(name, mobile, country) })
    }
}

/** Signed-in sessions (sign one out) and the password change. */
@Composable
fun SecuritySheet(state: ClientState, actions: AccountActions, onDismiss: () -> Unit) {
    LaunchedEffect(Unit) { actions.onLoadSecurity() }
    // Plain remember with no key: these values survive recomposition but are lost when the sheet
    // leaves composition.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    ScrollSheet({ actions.onClearNotice(); onDismiss() }) {
        AccountSheetTop("Security", state)
        SectionHeader("Signed-in sessions", "Sign out any device you do not recognise.")
        val sessions = state.sessions
        // A null list means not yet loaded. An empty list shows no rows and no loading line.
        if (sessions == null) StatusLine("Loading sessions…")
        InsetGroup {
            sessions.orEmpty().forEachIndexed { i, s ->
                if (i > 0) Rule()
                // Matching the current session id marks this device. Its row gets no click, and
                // neither does a revoked session; only other live sessions can be signed out.
                val here = s.id == state.currentSessionId
                InsetRow(
                    s.userAgent ?: "Session",
                    value = when { here -> "This device"; s.revokedAt != null -> "Signed out"; else -> "Sign out" },
                    subtext = listOfNotNull(s.ipAddress, "last used ${shortDate(s.lastUsedAt ?: s.createdAt)}").joinToString(" · "),
                    valueColor = if (here) fxBull else fxBear,
                    onClick = if (s.revokedAt == null && !here) { { actions.onRevokeSession(s.id) } } else null,
                )
            }
        }
        SectionHeader("Change password", "Other sessions are signed out when it changes.")
        LabeledField("Current password", current, { current = it }, secret = true)
        LabeledField("New password", next, { next = it }, secret = true)
        // Both fields are cleared right after the call, before any result is known, so a rejected
        // change must be typed again.
        WebButton("Change password", true, { actions.onChangePassword(current, next); current = ""; next = "" })
    }
}

/** Identity verification: the details, the documents and the submission for review. */
@Composable
fun VerificationSheet(state: ClientState, actions: AccountActions, onDismiss: () -> Unit) {
    LaunchedEffect(Unit) { actions.onLoadKyc() }
    val case = state.kycCase
    // One mutable state per KYC field, keyed on case so a newly loaded case refills every field.
    // Null values become empty strings. The else branch covers the last key, idNumber.
    val values = remember(case) {
        KYC_FIELDS.associate { (key, _) ->
            key to mutableStateOf(
                when (key) {
                    "legalName" -> case?.legalName; "dateOfBirth" -> case?.dateOfBirth; "nationality" -> case?.nationality
                    "residenceCountry" -> case?.residenceCountry; "addressLine" -> case?.addressLine; "city" -> case?.city
                    "postalCode" -> case?.postalCode; else -> case?.idNumber
                }.orEmpty(),
            )
        }
    }
    // Index into KYC_DOCUMENTS of the selected chip. The picker callback reads it when a file
    // comes back, so the upload is tagged with the type selected at that moment.
    var docType by remember { mutableStateOf(0) }
    // A cancelled pick delivers a null uri, and nothing is uploaded.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { actions.onUploadKyc(KYC_DOCUMENTS[docType].first, it) }
    }
    ScrollSheet({ actions.onClearNotice(); onDismiss() }) {
        AccountSheetTop("Identity verification", state)
        // Returning from the content lambda ends the sheet body after the loading line, while the
        // heading and status lines above still show.
        if (case == null) return@ScrollSheet StatusLine("Loading your verification…")
        PremiumFact("Status", verificationWord(case.status))
        if (case.reference.isNotBlank()) PremiumFact("Reference", case.reference)
        case.decisionNote?.let { StatusLine(it, color = fxGold) }
        if (case.missing.isNotEmpty()) StatusLine("Still needed: ${case.missing.joinToString(", ")}")
        KYC_FIELDS.forEach { (key, label) ->
            val v = values.getValue(key)
            LabeledField(label, v.value, { v.value = it }, enabled = case.editable)
        }
        // Sends the whole map, each value trimmed, keyed by the backend field names.
        if (case.editable) WebButton("Save details", false, { actions.onSaveKyc(values.mapValues { it.value.value.trim() }) })
        SectionHeader("Documents", "A clear photo or PDF, up to 10 MB.")
        InsetGroup {
            case.documents.forEachIndexed { i, d ->
                if (i > 0) Rule()
                InsetRow(
                    KYC_DOCUMENTS.firstOrNull { it.first == d.type }?.second ?: d.type,
                    value = if (case.editable) "Remove" else verificationWord(d.status),
                    subtext = listOfNotNull(d.fileName, verificationWord(d.status), d.reviewNote).joinToString(" · "),
                    valueColor = if (case.editable) fxBear else fxText,
                    onClick = if (case.editable) { { actions.onDeleteKycDocument(d.id) } } else null,
                )
            }
        }
        if (case.editable) {
            WebChips(KYC_DOCUMENTS.map { it.second }, docType) { docType = it }
            WebButton("Upload ${KYC_DOCUMENTS[docType].second}", false, { pick.launch("*/*") })
            WebButton("Submit for review", true, actions.onSubmitKyc)
        }
    }
}
