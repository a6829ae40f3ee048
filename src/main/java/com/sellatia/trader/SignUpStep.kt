package com.sellatia.trader

/** Which leg of the sign-up flow is showing. */
enum class SignUpStep {
    /** Name / email / mobile entry. */
    DETAILS,
    /** Verification code has been sent. */
    CODE_SENT,
}
