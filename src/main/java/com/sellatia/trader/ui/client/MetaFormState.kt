/*
 * Holds Compose state for a broker login form: ready gates submission, and connect passes trimmed
 * fields to ConnectActions, then clears the password.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class MetaFormState(prefillLogin: String?, prefillServer: String? = null) {
    var broker by mutableStateOf("")
    var server by mutableStateOf(prefillServer ?: "")
    var serverChosen by mutableStateOf(prefillServer != null)
    var login by mutableStateOf(prefillLogin ?: "")
    var password by mutableStateOf("")
    var showPassword by mutableStateOf(false)
    var accountType by mutableStateOf("DEMO")   // DEMO by default
    /**
     * Trimmed lengths count, so server " ab " and login "123" pass if the password has any
     * non-space character.
     */
    val ready get() = server.trim().length >= 2 && login.trim().length >= 3 && password.isNotBlank()
    fun connect(actions: ConnectActions) {
        actions.onMetaConnect(server.trim(), login.trim(), password, accountType)
        password = ""; showPassword = false
    }
}
