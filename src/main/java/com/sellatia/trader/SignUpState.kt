package com.sellatia.trader

/** Pure holder for the sign-up screen. */
data class SignUpState(
    val step: SignUpStep = SignUpStep.DETAILS,
    val fullName: String = "",
    val email: String = "",
    /** Canonical `+CC national` form. */
    val mobile: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    /** Time before which Resend is unavailable. */
    val resendAvailableAt: Long = 0L,
) {
    companion object {
        // Canonical `+CC national` string.
        val MOBILE = Regex("""^\+\d{1,4} \d{4,14}$""")

        /**
         * Normalises whatever the mobile field holds to canonical `+CC national`. Handles both the
         * segmented form (`+CC national`) and single-field input (`9876543210` bare, or
         * `+919876543210` contiguous); the bare/contiguous forms are split against [defaultDial].
         * Returns null when the result isn't plausible.
         */
        fun normaliseMobile(raw: String, defaultDial: String = "91"): String? {
            val s = raw.trim().replace(Regex("[\\s\\-().]"), "")
            if (s.isEmpty()) return null
            val out: String
            if (s.startsWith("+")) {
                val body = s.drop(1)
                if (!body.all { it.isDigit() } || body.length < 5) return null
                // Segmented / spaced "CC national" (digits before the first space, 1–4 of them)?
                val spaced = raw.trim().replace(Regex("""^\+(\d{1,4})[\s\-]+(.+)$"""), "$1 $2")
                // Spaces are already stripped from s, so the split reads raw; contiguous input
                // yields one part and falls through to the dial-code split.
                val parts = spaced.split(" ", limit = 2)
                if (parts.size == 2 && parts[0].all { it.isDigit() } && parts[0].length in 1..4) {
                    out = "+${parts[0]} ${parts[1].replace(Regex("\\D"), "")}"
                } else {
                    // Contiguous "+<cc><national>" — split the leading dial code off the digits.
                    val nat = body.removePrefix(defaultDial)
                    // Digits not starting with defaultDial are rejected: with "91",
                    // "+919876543210" gives "+91 9876543210", while "+449876543210" gives null.
                    if (nat == body || nat.length < 4) return null
                    out = "+$defaultDial $nat"
                }
            } else {
                if (!s.all { it.isDigit() }) return null
                // One leading trunk zero is dropped: "09876543210" becomes "+91 9876543210".
                out = "+$defaultDial ${s.removePrefix("0")}"
            }
            // The national part must be 4–14 digits, so a bare "123" returns null.
            return out.takeIf { MOBILE.matches(it) }
        }

        fun validName(name: String): Boolean = name.trim().length in 2..160

        fun validEmail(email: String): Boolean {
            val e = email.trim()
            return e.contains('@') && e.substringAfter('@').contains('.') && e.length <= 320
        }
    }
}
