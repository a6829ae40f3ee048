/*
 * Stores sign-in session state in one private preferences file: a signed-up flag, a cached user, a
 * pending profile, a pending OTP request, the active account id, and the access and refresh
 * tokens. Only the tokens are encrypted. seal() turns each into a Base64 IV and ciphertext pair
 * under an AES/GCM key held in the Android keystore, and open() reverses that from the paired
 * preference keys. A token that fails to decrypt triggers clear(), so callers get null. Writes use
 * apply(), so they are queued asynchronously rather than committed before return.
 */
package com.sellatia.trader.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureTokenStore(context: Context) : SessionStore {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override var signedUp: Boolean
        get() = preferences.getBoolean(SIGNED_UP, false)
        set(value) { preferences.edit().putBoolean(SIGNED_UP, value).apply() }

    // The access token is encrypted at rest alongside the refresh token.
    override fun saveTokens(accessToken: String, refreshToken: String) {
        // Both tokens go through one editor so they are applied together. If sealing fails for
        // either token, its old stored pair stays as it was while the other is replaced.
        val editor = preferences.edit()
        seal(accessToken)?.let { (iv, token) ->
            editor.putString(ACCESS_IV, iv).putString(ACCESS_TOKEN, token)
        }
        seal(refreshToken)?.let { (iv, token) ->
            editor.putString(IV, iv).putString(TOKEN, token)
        }
        editor.apply()
    }

    /**
     * Replaces only the refresh pair and leaves the stored access token untouched.
     */
    fun saveRefreshToken(token: String) {
        seal(token)?.let { (iv, encrypted) ->
            preferences.edit().putString(IV, iv).putString(TOKEN, encrypted).apply()
        }
    }

    override fun accessToken(): String? = open(ACCESS_IV, ACCESS_TOKEN)

    override fun refreshToken(): String? = open(IV, TOKEN)

    /**
     * Removes the tokens, the active account and the cached user, but keeps the signed-up flag,
     * the pending profile and the pending OTP.
     */
    override fun clear() {
        preferences.edit()
            .remove(TOKEN)
            .remove(IV)
            .remove(ACCESS_TOKEN)
            .remove(ACCESS_IV)
            .remove(ACCOUNT)
            .remove(USER_ID)
            .remove(USER_EMAIL)
            .remove(USER_STATUS)
            .remove(USER_VERIFIED)
            .apply()
    }

    override fun saveCachedUser(user: AuthUser) {
        preferences.edit()
            .putString(USER_ID, user.id)
            .putString(USER_EMAIL, user.email)
            .putString(USER_STATUS, user.status)
            .putBoolean(USER_VERIFIED, user.emailVerified)
            .apply()
    }

    override fun cachedUser(): AuthUser? {
        // Both id and email must be present or no user is returned. A missing status reads as
        // "ACTIVE" and a missing verified flag as false.
        val id = preferences.getString(USER_ID, null) ?: return null
        val email = preferences.getString(USER_EMAIL, null) ?: return null
        return AuthUser(
            id = id,
            email = email,
            status = preferences.getString(USER_STATUS, null) ?: "ACTIVE",
            emailVerified = preferences.getBoolean(USER_VERIFIED, false),
        )
    }

    override fun savePendingProfile(fullName: String, mobile: String) {
        preferences.edit().putString(PENDING_NAME, fullName).putString(PENDING_MOBILE, mobile).apply()
    }

    override fun pendingProfile(): Pair<String, String>? {
        val name = preferences.getString(PENDING_NAME, null) ?: return null
        val mobile = preferences.getString(PENDING_MOBILE, null) ?: return null
        return name to mobile
    }

    override fun clearPendingProfile() {
        preferences.edit().remove(PENDING_NAME).remove(PENDING_MOBILE).apply()
    }

    override fun savePendingOtp(otp: PendingOtp) {
        preferences.edit()
            .putString(OTP_KIND, otp.kind.name)
            .putString(OTP_EMAIL, otp.email)
            .putString(OTP_NAME, otp.fullName)
            .putString(OTP_MOBILE, otp.mobile)
            .putLong(OTP_SENT_AT, otp.sentAt)
            .apply()
    }

    override fun pendingOtp(): PendingOtp? {
        // A kind name that no longer matches an enum constant is treated as no pending OTP. Name
        // and mobile fall back to empty strings, and sentAt falls back to 0.
        val kind = preferences.getString(OTP_KIND, null)?.let { name ->
            runCatching { PendingOtp.Kind.valueOf(name) }.getOrNull()
        } ?: return null
        val email = preferences.getString(OTP_EMAIL, null) ?: return null
        return PendingOtp(
            kind = kind,
            email = email,
            fullName = preferences.getString(OTP_NAME, null).orEmpty(),
            mobile = preferences.getString(OTP_MOBILE, null).orEmpty(),
            sentAt = preferences.getLong(OTP_SENT_AT, 0L),
        )
    }

    override fun clearPendingOtp() {
        preferences.edit()
            .remove(OTP_KIND).remove(OTP_EMAIL).remove(OTP_NAME).remove(OTP_MOBILE).remove(OTP_SENT_AT)
            .apply()
    }

    // Stored without tokens, in plain preferences.
    fun saveActiveAccountId(accountId: String) {
        preferences.edit().putString(ACCOUNT, accountId).apply()
    }

    fun activeAccountId(): String? = preferences.getString(ACCOUNT, null)

    /**
     * The cipher picks a fresh IV during init, and it is returned first in the pair so open() can
     * rebuild the GCM parameters. Any failure, including key creation, yields null, and the
     * callers then skip that value.
     */
    private fun seal(value: String): Pair<String, String>? = try {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey())
        val encrypted = cipher.doFinal(value.toByteArray())
        Base64.encodeToString(cipher.iv, Base64.NO_WRAP) to
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }

    // A value that no longer decrypts wipes the whole session.
    private fun open(ivKey: String, valueKey: String): String? {
        // A missing IV or value just returns null without clearing anything. Only a decode or
        // decrypt failure wipes the session.
        val iv = preferences.getString(ivKey, null) ?: return null
        val token = preferences.getString(valueKey, null) ?: return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                sessionKey(),
                GCMParameterSpec(TAG_BITS, Base64.decode(iv, Base64.NO_WRAP)),
            )
            // The authentication tag is checked here, so altered ciphertext, a wrong IV or a
            // replaced key all throw and land in the catch.
            String(cipher.doFinal(Base64.decode(token, Base64.NO_WRAP)))
        } catch (e: Exception) {
            clear()
            null
        }
    }

    // Keystore-backed AES key, created on first use.
    private fun sessionKey(): SecretKey {
        // Both tokens use this single alias. If the entry is gone, a new key is generated, and
        // values sealed under the old key then fail in open().
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getEntry(ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).apply {
            init(spec)
        }.generateKey()
    }

    private companion object {
        const val PREFERENCES = "kavix.session"
        const val SIGNED_UP = "device.signedUp"
        const val PENDING_NAME = "pending.fullName"
        const val PENDING_MOBILE = "pending.mobile"
        const val TOKEN = "refresh.token"
        const val IV = "refresh.iv"
        const val ACCESS_TOKEN = "access.token"
        const val ACCESS_IV = "access.iv"
        const val ACCOUNT = "active.account"
        const val USER_ID = "user.id"
        const val USER_EMAIL = "user.email"
        const val USER_STATUS = "user.status"
        const val USER_VERIFIED = "user.verified"
        const val OTP_KIND = "otp.kind"
        const val OTP_EMAIL = "otp.email"
        const val OTP_NAME = "otp.name"
        const val OTP_MOBILE = "otp.mobile"
        const val OTP_SENT_AT = "otp.sentAt"
        const val ALIAS = "kavix.session.refresh"
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Tag length in bits used for decryption; it has to match the tag length of the stored
         * ciphertexts.
         */
        const val TAG_BITS = 128
    }
}
