/*
 * Keeps a short, newest-first list of previously connected accounts in app-private preferences
 * under one key. save() reads the current list through load(), drops any entry with the same login
 * and server name, puts the new account in front, trims the list to the cap and passes it to
 * write(), which serializes every field back to JSON.
 */
package com.sellatia.trader.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** Persists the recently-connected accounts as a JSON array in plain
 * SharedPreferences. It holds only broker/server/login details, never a token
 * or password; tokens stay in [SecureTokenStore]. */
class SavedAccountsStore(context: Context) {

    private val preferences =
        context.getSharedPreferences("kavix_saved_accounts", Context.MODE_PRIVATE)

    /**
     * Any parse failure, such as a missing required key or a non-object entry, returns an empty
     * list rather than a partial one. An absent key parses as "[]".
     */
    fun load(): List<SavedAccount> = runCatching {
        val array = JSONArray(preferences.getString(KEY, "[]"))
        (0 until array.length()).map { i ->
            array.getJSONObject(i).run {
                // Null ids were written as empty strings, so blank values become null again. A
                // missing savedAt reads as 0 and sorts last.
                SavedAccount(
                    brokerCode = getString("brokerCode"),
                    brokerName = getString("brokerName"),
                    brokerId = optString("brokerId").takeIf { it.isNotBlank() },
                    serverName = getString("serverName"),
                    serverId = optString("serverId").takeIf { it.isNotBlank() },
                    serverKind = optString("serverKind", "UNKNOWN"),
                    login = getString("login"),
                    savedAt = optLong("savedAt"),
                )
            }
        }.sortedByDescending { it.savedAt }
    }.getOrDefault(emptyList())

    /** Adds or refreshes an account (matched on login + server), newest first,
     * capped so the list stays useful. */
    fun save(account: SavedAccount) {
        val current = load().filterNot {
            it.login == account.login && it.serverName == account.serverName
        }
        // With 8 accounts saved and a new login, 9 entries result and the last one, the oldest in
        // load order, is dropped.
        write((listOf(account) + current).take(MAX_SAVED))
    }

    private fun write(accounts: List<SavedAccount>) {
        val array = JSONArray()
        accounts.forEach { a ->
            array.put(
                JSONObject()
                    .put("brokerCode", a.brokerCode)
                    .put("brokerName", a.brokerName)
                    .put("brokerId", a.brokerId ?: "")
                    .put("serverName", a.serverName)
                    .put("serverId", a.serverId ?: "")
                    .put("serverKind", a.serverKind)
                    .put("login", a.login)
                    .put("savedAt", a.savedAt)
            )
        }
        preferences.edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val KEY = "accounts"
        const val MAX_SAVED = 8
    }
}
