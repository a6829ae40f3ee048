/*
 * Stand-in for the backend's accounts and sign-in (part of StubBackend): /v1/auth (register, password and
 * e-mailed-code sign-in, demo, token refresh, sign-out, me), /v1/sessions, /v1/me (password, profile) and
 * the identity check /v1/kyc.
 */
package stubs

import java.time.LocalDate
import java.time.Period

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

private fun Req.email(): String = need("email").lowercase().also { if (!EMAIL.matches(it)) throw Fail(400, "INVALID_EMAIL", "$it is not an e-mail address") }
private fun strong(pw: String) { if (pw.length < 8 || pw.none { it.isDigit() } || pw.none { it.isLetter() }) throw Fail(400, "WEAK_PASSWORD", "Use at least 8 characters with letters and numbers.") }

internal fun StubBackend.authRoutes() {
    on("POST /v1/auth/register") { r ->
        val email = r.email(); val pw = r.need("password"); strong(pw)
        if (st.byEmail(email)?.let { it.pw != null || it.verifiedAt != null } == true) throw Fail(409, "EMAIL_TAKEN", "An account already uses $email. Sign in instead.")
        val u = st.byEmail(email)?.also { it.pw = st.hash(pw) } ?: st.newUser(email, pw)
        st.sendCode(u.email, "VERIFY", "Confirm your KAVIX e-mail")
        mapOf("message" to "Account created. We e-mailed a 6-digit code to ${mask(u.email)} to confirm it.", "userId" to u.id)
    }
    on("POST /v1/auth/login") { r ->
        val u = st.byEmail(r.str("email"))
        if (u == null || u.pw == null || u.pw != st.hash(r.str("password").orEmpty())) throw Fail(401, "INVALID_CREDENTIALS", "That e-mail and password do not match an account.")
        st.issue(u, r)
    }
    on("POST /v1/auth/otp/request") { r ->
        val email = r.email(); val u = st.byEmail(email) ?: st.newUser(email, null)
        st.sendCode(u.email, "LOGIN", "Your KAVIX sign-in code")
        mapOf("sent" to true, "to" to mask(u.email), "expiresInSeconds" to 600)
    }
    on("POST /v1/auth/otp/verify") { r ->
        val email = r.email()
        val u = st.byEmail(email)?.takeIf { st.checkCode(email, r.str("code"), setOf("LOGIN", "VERIFY", "RESET")) }
            ?: throw Fail(401, "CODE_INVALID", "That code is wrong or has expired. Ask for a new one.")
        if (u.verifiedAt == null) u.verifiedAt = iso()
        st.issue(u, r)
    }
    on("POST /v1/auth/password/forgot") { r ->
        st.byEmail(r.email())?.let { st.sendCode(it.email, "RESET", "Reset your KAVIX password") }
        mapOf("sent" to true)
    }
    on("POST /v1/auth/demo") { r ->
        val email = "demo-${st.digits(6)}@demo.kavix.local"; val pw = "Demo" + st.digits(6)
        val u = st.newUser(email, pw, appAccount = false)
        st.issue(u, r) + mapOf("credentials" to mapOf("email" to email, "password" to pw))
    }
    on("POST /v1/auth/refresh") { r ->
        val s = st.sessions.firstOrNull { it.refresh == r.str("refreshToken") && it.revokedAt == null && it.expiresAt > iso() }
            ?: throw Fail(401, "INVALID_REFRESH_TOKEN", "This session has ended. Please sign in again.")
        st.issue(st.users.first { it.id == s.userId }, r, s)
    }
    on("POST /v1/auth/logout") { r ->
        st.sessions.filter { it.refresh == r.str("refreshToken") }.forEach { it.revokedAt = iso() }
        mapOf("loggedOut" to true)
    }
    on("GET /v1/auth/me") { r -> mapOf("user" to st.user(r).json()) }
    on("POST /v1/auth/verify-email/resend") { r ->
        val u = st.user(r)
        if (u.verifiedAt != null) return@on mapOf("sent" to false, "message" to "${u.email} is already confirmed.")
        st.sendCode(u.email, "VERIFY", "Confirm your KAVIX e-mail"); mapOf("sent" to true, "to" to mask(u.email))
    }
    on("GET /v1/sessions") { r ->
        val u = st.user(r)
        mapOf("sessions" to st.sessions.filter { it.userId == u.id }.sortedByDescending { it.lastUsedAt }.map {
            mapOf("id" to it.id, "createdAt" to it.createdAt, "lastUsedAt" to it.lastUsedAt, "expiresAt" to it.expiresAt, "revokedAt" to it.revokedAt, "ipAddress" to it.ip, "userAgent" to it.ua)
        })
    }
    on("DELETE /v1/sessions/{}") { r ->
        val u = st.user(r)
        val s = st.sessions.firstOrNull { it.id == r.p[0] && it.userId == u.id } ?: throw Fail(404, "SESSION_NOT_FOUND", "No such session")
        s.revokedAt = s.revokedAt ?: iso(); mapOf("revoked" to true)
    }
    on("POST /v1/me/password") { r ->
        val s = st.session(r); val u = st.users.first { it.id == s.userId }
        if (u.pw != null && u.pw != st.hash(r.str("currentPassword").orEmpty())) throw Fail(403, "WRONG_PASSWORD", "Your current password is not right.")
        val pw = r.need("newPassword"); strong(pw); u.pw = st.hash(pw)
        val others = st.sessions.filter { it.userId == u.id && it.id != s.id && it.revokedAt == null }
        others.forEach { it.revokedAt = iso() }
        st.notify(u.id, "SECURITY", "Password changed", "Your password was changed; ${others.size} other session(s) were signed out.")
        mapOf("otherSessionsRevoked" to others.size)
    }
    on("PATCH /v1/me/profile") { r ->
        val u = st.user(r)
        if ("fullName" in r.body) u.fullName = r.str("fullName")
        if ("mobile" in r.body) u.mobile = r.str("mobile")?.also { if (it.count(Char::isDigit) !in 7..15) throw Fail(400, "INVALID_MOBILE", "$it is not a phone number") }
        if ("country" in r.body) u.country = r.str("country")
        mapOf("user" to u.json())
    }
    on("GET /v1/kyc") { r -> kyc(st.user(r), true) }
    on("PUT /v1/kyc") { r ->
        val u = st.user(r); editable(u)
        r.body.forEach { (k, v) -> if (k in KYC_FIELDS) { val t = v?.toString()?.trim(); if (t.isNullOrEmpty() || t == "null") u.kyc.fields.remove(k) else u.kyc.fields[k] = t } }
        kyc(u)
    }
    on("POST /v1/kyc/documents") { r ->
        val u = st.user(r); editable(u)
        val bytes = runCatching { java.util.Base64.getMimeDecoder().decode(r.need("content")) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw Fail(400, "INVALID_DOCUMENT", "The document content is not valid base64")
        if (bytes.size > 10_000_000) throw Fail(413, "DOCUMENT_TOO_LARGE", "Documents can be at most 10 MB")
        val doc = mapOf("id" to newId("doc"), "type" to r.need("type"), "status" to "PENDING", "fileName" to (r.str("fileName") ?: "document"),
            "contentType" to (r.str("contentType") ?: "application/octet-stream"), "sizeBytes" to bytes.size.toLong(), "uploadedAt" to iso())
        u.kyc.docs += doc; mapOf("document" to doc)
    }
    on("DELETE /v1/kyc/documents/{}") { r ->
        val u = st.user(r); editable(u)
        if (!u.kyc.docs.removeIf { it["id"] == r.p[0] }) throw Fail(404, "DOCUMENT_NOT_FOUND", "No such document")
        mapOf("deleted" to true)
    }
    on("POST /v1/kyc/submit") { r ->
        val u = st.user(r); editable(u)
        missing(u).takeIf { it.isNotEmpty() }?.let { throw Fail(400, "KYC_INCOMPLETE", "Still needed: ${it.joinToString(", ")}") }
        u.kyc.status = "SUBMITTED"; u.kyc.submittedAt = iso(); u.kyc.decidedAt = null; u.kyc.note = null
        kyc(u)
    }
}

private val KYC_FIELDS = listOf("legalName", "dateOfBirth", "nationality", "residenceCountry", "addressLine", "city", "postalCode", "idNumber")

internal fun mask(email: String) = email.substringBefore('@').let { it.take(2) + "*".repeat((it.length - 2).coerceAtLeast(1)) } + "@" + email.substringAfter('@')

private fun editable(u: User) { if (u.kyc.status !in setOf("DRAFT", "REJECTED")) throw Fail(409, "KYC_LOCKED", "Your identity check is ${u.kyc.status.lowercase()} and cannot be changed now.") }

private fun missing(u: User) = KYC_FIELDS.filter { u.kyc.fields[it].isNullOrBlank() } + (if (u.kyc.docs.isEmpty()) listOf("identity document") else emptyList())

/** The review: a submitted case is decided on the next read, from its own fields. */
private fun StubBackend.kyc(u: User, review: Boolean = false): Map<String, Any?> {
    val k = u.kyc
    if (review && k.status == "SUBMITTED") {
        val dob = runCatching { LocalDate.parse(k.fields["dateOfBirth"]!!.take(10)) }.getOrNull()
        val age = dob?.let { Period.between(it, LocalDate.now()).years }
        k.note = when { age == null -> "The date of birth is not a date (use YYYY-MM-DD)."; age < 18 -> "Traders must be 18 or older."
            k.fields["idNumber"]!!.count { it.isLetterOrDigit() } < 5 -> "The ID number is too short."; else -> null }
        k.status = if (k.note == null) "APPROVED" else "REJECTED"; k.decidedAt = iso()
        st.notify(u.id, "ACCOUNT", "Identity check ${k.status.lowercase()}", k.note ?: "Your identity is confirmed (${k.reference}).")
    }
    return mapOf("case" to k.fields + mapOf("reference" to k.reference, "status" to k.status, "submittedAt" to k.submittedAt, "decidedAt" to k.decidedAt,
        "decisionNote" to k.note, "documents" to k.docs), "editable" to (k.status in setOf("DRAFT", "REJECTED")), "missing" to missing(u))
}
