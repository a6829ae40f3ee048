package com.sellatia.trader.data

import org.json.JSONObject

// This file shows one part of the KavixBackendClient class: the session, profile and KYC
// requests to the backend, plus a helper that keeps the token rotation table small.
// The other parts of the class sit in sibling sources.
// Used here, declared in other parts:
//   private val rotations: ConcurrentHashMap<String, Pair<String, String>> (companion object)
//   suspend fun send(method: String, path: String, body: String? = null, flagA: Boolean = false, flagB: Boolean = false): JSONObject
//   JSONObject.nullableString(name), JSONArray?.objects(), JSONArray?.strings()
class KavixBackendClient {
    /**
     * Volatile so a token written on one thread is seen by currentSessionId on another.
     */
    @Volatile private var accessToken: String? = null

    /**
     * The current access token's server-side `sid` claim, or null when no token is held or the
     * claim is absent. The JWT payload is base64url-decoded WITHOUT verifying the signature.
     */
    fun currentSessionId(): String? = runCatching {
        // Because runCatching is inline, these returns exit currentSessionId itself with null, not
        // only the lambda.
        val token = accessToken ?: return null
        val payload = token.split('.').getOrNull(1) ?: return null
        // JWT segments are unpadded base64url; a bad segment or non-JSON payload throws, and
        // runCatching turns that into null.
        val decoded = String(android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP))
        org.json.JSONObject(decoded).optString("sid").takeIf { it.isNotBlank() }
    }.getOrNull()

    suspend fun sessions(): List<SessionRow> {
        val reply = send("GET", "/sessions")
        return reply.optJSONArray("sessions").objects().map {
            // Only id is required per row; a row without it throws and fails the whole list.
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
        send("DELETE", "/sessions/$id")
    }

    /** Returns the count of other sessions revoked by the change. */
    suspend fun changePassword(current: String, newPassword: String): Int {
        val body = JSONObject().put("currentPassword", current).put("newPassword", newPassword).toString()
        val reply = send("POST", "/me/password", body)
        // Yields 0 when the reply omits the count.
        return reply.optInt("otherSessionsRevoked", 0)
    }

    /**
     * email is required, so a user object without it throws.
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
        // Blank fields are sent as JSON null, because org.json's put with a Kotlin null drops the
        // key entirely.
        val body = JSONObject()
            .put("fullName", fullName.trim().ifEmpty { null } ?: JSONObject.NULL)
            .put("mobile", mobile.trim().ifEmpty { null } ?: JSONObject.NULL)
            .put("country", country.trim().ifEmpty { null } ?: JSONObject.NULL)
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

    suspend fun resendVerification(email: String) {
        send("POST", "/auth/verify-email/resend", JSONObject().put("email", email).toString())
    }

    private fun parseKyc(reply: JSONObject): KycCase {
        // getJSONObject throws JSONException when the reply has no case, so a missing case fails
        // the call instead of returning an empty KycCase.
        val c = reply.getJSONObject("case")
        // editable and missing are read from the top-level reply, not from the case object.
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
                // A document without an id or type throws and fails the whole case; a missing
                // status defaults to PENDING.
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

    companion object {
        private const val RECENT_ROTATIONS_MAX = 8

        /** Maps a spent refresh token to its replacement pair, bounded to 8 entries. */
        private fun recordRotation(spent: String, access: String, refresh: String) {
            // Removes one entry before inserting, so the table stays at about 8. The key removed
            // is whichever ConcurrentHashMap iteration yields first, which does not follow
            // insertion order.
            if (rotations.size >= RECENT_ROTATIONS_MAX) {
                rotations.keys.firstOrNull()?.let { rotations.remove(it) }
            }
            rotations[spent] = access to refresh
        }
    }
}
