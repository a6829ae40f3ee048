package com.sellatia.trader

/**
 * Which state the sign-in screen is in. [PASSWORD] collects the buyer's credentials; [CODE_SENT]
 * collects the verification code that was sent.
 */
enum class SignInStep { PASSWORD, CODE_SENT }
