package com.sellatia.trader.ui.client

/** Self-registration actions — open the flow, request a code, verify, edit details, go to Login. */
data class SignUpActions(
    val onOpen: () -> Unit = {},
    val onDismiss: () -> Unit = {},
    val onRequestCode: (fullName: String, email: String, mobile: String) -> Unit = { _, _, _ -> },
    val onVerify: (code: String) -> Unit = {},
    val onResend: () -> Unit = {},
    val onEditDetails: () -> Unit = {},
    val onLogin: () -> Unit = {},
)
