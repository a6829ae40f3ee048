package com.sellatia.trader.ui

/** KAVIX light-theme colour tokens. */
object KavixLight {
    /**
     * Colours are ARGB with alpha FF in the top byte; Long keeps values above 0x7FFFFFFF positive
     * without Int overflow.
     */
    const val BACKGROUND = 0xFFF2F2F7L
    const val SURFACE = 0xFFFFFFFFL
    const val SURFACE_ALT = 0xFFF6F6F9L    // alternate surface
    const val TEXT = 0xFF0B0B0FL            // primary — near-black neutral
    const val MUTED = 0xFF4B4F56L           // secondary text
    const val FAINT = 0xFF6B6F76L
    const val BORDER = 0xFFCBD5E1L
    const val GOLD = 0xFF8A5600L
    const val BUTTON = 0xFF12934AL          // green button background
    const val ACCENT = 0xFF0F7A3DL
    const val LOSS = 0xFFD63A4AL
    const val SELECTED = 0xFFD7F3E1L        // selected background
}
