package com.sellatia.trader.data

/** Result of converting text to speech. */
sealed class TtsResult {
    /** Server-synthesized audio bytes. */
    class Audio(val bytes: ByteArray) : TtsResult()

    /** Fall back to the phone's own voice, with an optional notice to show. */
    data class PhoneVoice(val notice: String?) : TtsResult()
}
